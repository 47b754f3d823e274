package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.Domain;
import com.bellator.identity.common.data.DomainMember;
import com.bellator.identity.common.data.SortDirection;

import java.util.Date;
import java.util.List;

import org.springframework.dao.DataAccessException;

/**
 * The domain member data access object interface.
 */
public interface DomainMemberDao<T extends DomainMember>
    extends DataObjectDao<T>
{
    /**
     * Get all domain members of the given class type in given domain.
     * 
     * @param domainMemberTypes
     *            Domain member types.
     * @param domain
     *            Domain.
     * @return Domain members
     */
    public List<T> getByType( Integer[] domainMemberTypes, Domain domain )
        throws DataAccessException;
    
    /**
     * Paged form of getByType. Types are given as Integer codes, and each sort direction goes with
     * the sort field at the same position. firstResult is the offset in sort order and maxResults
     * caps the page. Only the domain members of the listed types in the given domain are returned.
     */
    public List<T> getByType(  Integer[] domainMemberTypes, Domain domain, String[] sortFields, SortDirection[] sortDirections, int firstResult, int maxResults )
        throws DataAccessException;

    /**
     * Same as the paged getByType, with search text added to narrow the members of the listed
     * types within the domain. Keep the types and the domain the same across pages, or offsets
     * will skip or repeat members.
     */
    public List<T> getByType(  Integer[] domainMemberTypes, Domain domain, String searchText, String[] sortFields, SortDirection[] sortDirections, int firstResult, int maxResults )
        throws DataAccessException;
    
    /**
     * Get all domain members in the given domain.
     * 
     * @param domain
     *            Domain
     * @return Users
     */
    public List<T> getByDomain( Domain domain )
        throws DataAccessException;

    /**
     * Gets the domain member count for the given domain.
     * 
     * @param domain
     *            Domain
     * @return domain member count
     */
    public int getCountForDomain( Domain domain )
        throws DataAccessException;

    /**
     * Get the domain member with the given distinguished name or null if not found.
     * 
     * @param dn
     *            Distinguished name
     * @return Domain member or null
     */
    public T getByDN( String dn )
        throws DataAccessException;

    /**
     * Get the domain member with the given distinguished name or null if not found.
     *
     * @param includeRemoved Include removed objects.
     * @param dn Distinguished name
     * @return Domain member or null
     */
    public T getByDN( boolean includeRemoved, String dn )
        throws DataAccessException;

    /**
     * Get the users with the given name or an empty set if not found.
     * 
     * @param name
     *            Name
     * @return Domain member or empty set if not found.
     */
    public List<T> getByName( String name )
        throws DataAccessException;

    /**
     * Get the user with the given name in the given domain or null if not found.
     * 
     * @param name
     *            Name
     * @param domainId
     *            Unique ID of domain
     * @return Domain member or null
     */
    public List<T> getByNameInDomain( String name, int domainId )
        throws DataAccessException;

    /**
     * Get the user with the given name in the given domain.
     *
     * @param allowRemoved Include removed objects if true
     * @param name Name
     * @param domainId Unique ID of domain
     * @param includeHiddenObjects True to return hidden objects.
     * @return Domain member or null
     */
    public List<T> getByNameInDomain( boolean allowRemoved, String name, int domainId, boolean includeHiddenObjects )
            throws DataAccessException;

    /**
     * Get the domain members with the given name or an empty set if not found.
     * 
     * @param allowRemoved Include removed objects if true
     * @param name Name
     * @param caseSensitive Case sensitive search if true.
     * @param includeHiddenObjects True to return hidden objects.
     * @return Domain member or null
     */
    public List<T> getByName( boolean allowRemoved, String name, boolean caseSensitive, boolean includeHiddenObjects )
            throws DataAccessException;

    /**
     * Get all domain members in the given domain.
     * 
     * @param ids
     *            Domain member IDs
     * @return Domain members or empty collection
     */
    public List<T> getByIds( int[] ids, boolean includeRemovedObjects )
        throws DataAccessException;

    /**
     * Delete domain members removed after (and including) the given date from the given domain.
     * 
     * @param domain
     *            Domain
     * @param removedAfter
     *            Date after or null for all removed objects
     * @return Domain members
     */
    public List<T> deleteRemovedObjects( Domain domain, Date removedAfter )
        throws DataAccessException;

    /**
     * Get removed (or hidden) domain members in the given domain.
     * 
     * @param domain
     *            Domain
     * @param removedAfter
     *            Only removed since date.
     * @return removed (hidden) domain members
     * @deprecated Use {@link #deleteRemovedObjects(com.bellator.identity.common.data.Domain, java.util.Date)}
     */
    @Deprecated
    public List<T> getRemovedObjects( Domain domain, Date removedAfter )
        throws DataAccessException;
}
