/*
 * Looks up stored passwords by password type and owning data object id, on top of the identity
 * lookups and mutations inherited from both parent interfaces.
 */
package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.Password;
import com.bellator.identity.common.data.PasswordType;

import java.util.Collection;

import org.springframework.dao.DataAccessException;

public interface PasswordDao extends IdentifiableDao<Password>, MutableDao<Password> {
    /**
     * Returns one password for the same key pair that getAllPasswords answers with a whole
     * collection.
     */
    Password getCurrentPassword(PasswordType passwordType, Integer dataObjectId) throws DataAccessException;

    Collection<Password> getAllPasswords(PasswordType passwordType, Integer dataObjectId) throws DataAccessException;
}
