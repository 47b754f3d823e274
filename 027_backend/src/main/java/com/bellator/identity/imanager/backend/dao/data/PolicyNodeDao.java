package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.Domain;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.NodeGroup;
import com.bellator.identity.common.data.PolicyNode;
import com.bellator.identity.common.data.PolicyNodeType;
import com.bellator.identity.common.data.SortDirection;
import com.bellator.identity.common.data.VirtualManagementSystem;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.springframework.dao.DataAccessException;

/**
 * Shared base for NodeDao, whose T is a Node subtype, and NodeGroupDao, whose T is NodeGroup.
 * getRemovedNodes and getRemovedNodeGroups return fixed element types whatever T is, so either DAO
 * can report both removed nodes and removed groups; getRemovedObjects returns T. Every since bound
 * is inclusive: passing date D also includes objects seen as removed exactly at D. Removal
 * tracking has two scopes. The VirtualManagementSystem scope is used by the current
 * getRemovedObjects. The Domain scope is used by the deprecated overload and by
 * deleteRemovedObjects. In the paged getByType overloads, firstResult rows are skipped and a
 * maxResults of -1 means no limit, so firstResult 10 with maxResults 5 returns the 11th to 15th
 * matches. sortDirections[i] applies to sortFields[i]. getByIds takes a primitive int array, so
 * ids cannot be null entries.
 */
public interface PolicyNodeDao<T extends PolicyNode> extends DataObjectDao<T> {

    /**
     * Finds policy object by DN.
     *
     * @param nodeOrNodeGroupAdsObjectDN DN of object
     * @return object or null
     * @throws DataAccessException error
     */
    T getByDN(String nodeOrNodeGroupAdsObjectDN) throws DataAccessException;

    /**
     * Finds policy node object by OsUniqueId
     *
     * @param uniqueOsIdentifier unique OS identifier
     * @return PolicyNode or null
     * @throws DataAccessException error
     */
    T getByUniqueOsIdentifier(String uniqueOsIdentifier) throws DataAccessException;

    /**
     * Returns all objects with any of given types.
     *
     * @param policyNodeTypes array of needed types, cannot be empty
     * @return list of objects
     * @throws DataAccessException error
     */
    List<T> getByType(PolicyNodeType[] policyNodeTypes)
            throws DataAccessException;

    /**
     * Returns objects that seen as deleted or moved from VMS from specified
     * date.
     *
     * @param virtualManagementSystem VMS object/objects belong(s) to
     * @param since                   Date "since" inclusively
     * @return set of objects that "see" from date "since"
     * @throws DataAccessException error
     */
    Collection<T> getRemovedObjects(VirtualManagementSystem virtualManagementSystem, Date since) throws DataAccessException;

    /**
     * Returns objects that seen as deleted or moved from VMS from specified
     * date.
     *
     * @param virtualManagementSystem VMS object/objects belong(s) to
     * @param since                   Date "since" inclusively
     * @return set of objects that "see" from date "since"
     * @throws DataAccessException error
     */
    Collection<Node> getRemovedNodes(VirtualManagementSystem virtualManagementSystem, Date since) throws DataAccessException;
    
    /**
     * Returns objects that seen as deleted or moved from VMS from specified
     * date.
     *
     * @param virtualManagementSystem VMS object/objects belong(s) to
     * @param since                   Date "since" inclusively
     * @return set of objects that "see" from date "since"
     * @throws DataAccessException error
     */
    Collection<NodeGroup> getRemovedNodeGroups(VirtualManagementSystem virtualManagementSystem, Date since) throws DataAccessException;

    /**
     * Returns objects that seen as deleted or moved from ADS from specified
     * date.
     *
     * @param domain ADS object/objects belong(s) to
     * @param since  Date "since" inclusively
     * @return set of objects that "see" from date "since"
     * @throws DataAccessException error
     * @deprecated
     */
    @Deprecated
    Collection<T> getRemovedObjects(Domain domain, Date since) throws DataAccessException;

    /**
     * Returns objects that seen as deleted or moved from ADS from specified date and deletes them.
     *
     * @param domain ADS object/objects belong(s) to
     * @param since  Date "since" inclusively
     * @param delete Delete removed objects, regardless of auto remove settings
     * @return set of objects that "see" from date "since"
     * @throws DataAccessException error
     */
    Collection<T> deleteRemovedObjects(Domain domain, Date since, boolean delete) throws DataAccessException;

    /**
     * Returns all nodes with any of given types. Filters, sorting and paging is
     * cumulative.
     *
     * @param policyNodeTypes  array of needed types, cannot be empty
     * @param sortFields       sorting field names
     * @param sortDirections   sorting direction for each field
     * @param firstResult      results to be skipped
     * @param maxResults       maximum number of results, optional, -1 means no
     *                         limits
     * @return uniq set of objects
     * @throws DataAccessException error
     */
    List<T> getByType(PolicyNodeType[] policyNodeTypes,
                             String[] sortFields, SortDirection[] sortDirections, int firstResult,
                             int maxResults) throws DataAccessException;

    /**
     * Returns all nodes with any of given types. Filters, sorting and paging is
     * cumulative.
     *
     * @param policyNodeTypes  array of needed types, cannot be empty
     * @param filter           filter
     * @param sortFields       sorting field names
     * @param sortDirections   sorting direction for each field
     * @param firstResult      results to be skipped
     * @param maxResults       maximum number of results, optional, -1 means no
     *                         limits
     * @return uniq set of objects
     * @throws DataAccessException error
     */
    List<T> getByType(PolicyNodeType[] policyNodeTypes, String filter,
                             String[] sortFields, SortDirection[] sortDirections, int firstResult,
                             int maxResults) throws DataAccessException;

    /**
     * Returns objects with given ids.
     *
     * @param ids     ids of objects to be found
     * @param enabled include enabled, include disabled
     * @return list of objects
     * @throws DataAccessException error
     */
    List<T> getByIds(int[] ids, boolean enabled) throws DataAccessException;

    /**
     * Returns all objects.
     *
     * @param domain VirtualManagementSystem
     * @return list of objects
     * @throws DataAccessException error
     */
    Collection<T> getByVirtualManagementSystem(VirtualManagementSystem domain) throws DataAccessException;

    /**
     * Counts node groups.
     *
     * @param domain VirtualManagementSystem
     * @return count cumulative count of AD groups a domain
     * @throws DataAccessException error
     */
    int getCountForVirtualManagementSystem(VirtualManagementSystem domain) throws DataAccessException;

    /**
     * Returns all objects for specified domain.
     * 
     * @return list of objects
     * @throws DataAccessException error
     */
    List<T> getByDomain(Domain domain) throws DataAccessException;

}
