package com.bellator.identity.imanager.backend.dao.data.impl.jpa;

import org.springframework.dao.DataAccessException;

/**
 * Base interface for providing connectivity to JPA data.
 *
 * @param <O> Native object type (eg. Source Group)
 * @param <J> Jpa Object type (used for record storage).
 */
public interface JpaDao<O, J> {

    /**
     * Converts a {@link JpaObject} to a native object.
     * @param jpaObj {@link JpaObject} to be converted
     * @return A native version of the {@link JpaObject}
     */
    public O toNativeObject(J jpaObj);

    /**
     * Converts (and populates) a native object to a {@link JpaObject}. If the
     * native object IS already a {@link JpaObject} instance, then we keep it
     * as it's upcasted. If not, a new instance is created and populated with
     * all data fields.
     * @param nativeObj Native object
     * @return A {@link JpaObject} representation of the native object
     */
  public J toJpaObject(O nativeObj);

    /**
     * Gets the object with the specified ID. Null is returned if
     * the object does not exist.
     * @param id The ID of the object to get.
     * @return The object with the specifed id or null.
     * @throws RuntimeException If an unexpected problem occurs.
     */
    public O getById(int id) throws DataAccessException;  
    
    /**
     * Saves the specified object to the datastore. If the object already exists, then
     * it will update it.
     * @param obj Saves the specified object to the datastore.
     * @return The saved object.
     * @throws RuntimeException If an unexpected problem occurs.
     */
    public O save(O obj) throws DataAccessException;    
}
