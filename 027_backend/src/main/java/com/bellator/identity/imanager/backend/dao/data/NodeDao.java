package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.common.net.CidrBlock;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.NodeGroup;
import com.bellator.identity.common.data.OptimizationProfile;
import com.bellator.identity.common.data.PolicyNodeType;
import com.bellator.identity.common.data.Portal;
import com.bellator.identity.common.data.SortDirection;
import com.bellator.identity.common.data.VirtualManagementSystem;
import com.bellator.identity.common.data.VmHost;

import java.net.InetAddress;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.dao.DataAccessException;

/**
 * Node lookups on top of PolicyNodeDao and DirtyStatusDao, typed by the concrete Node subtype T.
 * Lookups by FQMN, name and IP return lists because several nodes can share those values. Lookups
 * by sid and by hardware profile return a single node. In the paged queries, firstResult is a skip
 * count and a maxResults of -1 lifts the limit, so firstResult 40 with maxResults 20 returns the
 * third page of 20. sortDirections[i] applies to sortFields[i], so both arrays should have the
 * same length. The two getByFqmn overloads, and the two getBySid overloads, differ only by a
 * trailing boolean. In getBySid(int, boolean) that boolean decides whether custom attribute values
 * are fetched, while getByIdWithCustomFields includes custom fields with no flag.
 */
public interface NodeDao<T extends Node> extends PolicyNodeDao<T>, DirtyStatusDao {

    /**
     * Returns all nodes with given FQMN.
     *
     * @param fqmn fully qualified machine name
     * @return list of matching nodes
     * @throws DataAccessException error
     */
    List<T> getByFqmn(String fqmn) throws DataAccessException;

    /**
     * Returns all nodes with given name.
     *
     * @param name node name
     * @param vms  VMS
     * @return list of matching nodes
     * @throws DataAccessException error
     */
    List<T> getByName(String name, VirtualManagementSystem vms) throws DataAccessException;

    /**
     * Returns all nodes with given FQMN.
     *
     * @param fqmn    fully qualified machine name
     * @param enabled include disabled, include enabled
     * @return list of matching nodes
     * @throws DataAccessException error
     */
    List<T> getByFqmn(String fqmn, boolean enabled) throws DataAccessException;

    /**
     * Returns all nodes with given IP.
     *
     * @param ip ip address
     * @return list of matching nodes
     * @throws DataAccessException error
     */
    List<T> getByIp(InetAddress ip) throws DataAccessException;

    /**
     * Returns the node with given sid.
     *
     * @param sid node SID
     * @return the node or null
     * @throws DataAccessException error
     */
    T getBySid(int sid) throws DataAccessException;

    /**
     * Returns the node with given sid.
     *
     * @param sid                node SID
     * @param fetchCustomAttributes Whether to get custom attributes values.
     * @return the node or null
     * @throws DataAccessException error
     */
    T getBySid(int sid, boolean fetchCustomAttributes) throws DataAccessException;

    /**
     * Saves node.
     *
     * @param node          node to be saved
     * @param automatically allow automated merge when name change
     * @param portal        portal
     * @return Saved object
     * @throws DataAccessException error
     */
    T save(T node, boolean automatically, Portal portal) throws DataAccessException;

    /**
     * Returns the node with given id, including custom fields.
     *
     * @param id id
     * @return the node
     * @throws DataAccessException error
     */
    T getByIdWithCustomFields(int id) throws DataAccessException;

    /**
     * Returns all nodes assigned to group.
     *
     * @param nodeGroup        Node group to get nodes for.
     * @param sortFields       sorting field names
     * @param sortDirections   sorting direction for each field
     * @param firstResult      results to be skipped
     * @param maxResults       maximum number of results, optional, -1 means no limits
     * @return list of nodes assigned to given node group
     * @throws DataAccessException error
     */
    List<T> getByNodeGroup(NodeGroup nodeGroup, String[] sortFields,
            SortDirection[] sortDirections, int firstResult, int maxResults) throws DataAccessException;

    /**
     * Returns all nodes assigned to group.
     *
     * @param nodeGroup        Node group to get nodes for.
     * @param filter           filtering string
     * @param sortFields       sorting field names
     * @param sortDirections   sorting direction for each field
     * @param firstResult      results to be skipped
     * @param maxResults       maximum number of results, optional, -1 means no limits
     * @return list of nodes assigned to given node group
     * @throws DataAccessException error
     */
    List<T> getByNodeGroup(NodeGroup nodeGroup, String filter, String[] sortFields,
            SortDirection[] sortDirections, int firstResult, int maxResults) throws DataAccessException;

    /**
     * Counts all nodes assigned to group.
     *
     * @param nodeGroup Node group to count nodes for.
     * @return total number of nodes assigned to given node group
     * @throws DataAccessException error
     */
    int countByNodeGroup(NodeGroup nodeGroup) throws DataAccessException;

    /**
     * Gets keytable version for node.
     *
     * @param node node to get keytable version for.
     * @return keytable version
     * @throws DataAccessException error
     */
    long getKeytableVersion(T node) throws DataAccessException;

    /**
     * Gets all nodes which use given node priorities formula.
     *
     * @param formulaIds       node priority formula ids to get nodes
     * @param filter           filter
     * @param firstResult      results to be skipped
     * @param maxResults       maximum number of results, optional, -1 means no limits
     * @return uniq set of nodes that use any of passed formulas
     * @throws DataAccessException error
     */
    List<T> getByPriority(int[] formulaIds, String filter, int firstResult, int maxResults)
            throws DataAccessException;

    /**
     * Gets all nodes which use given node priorities formula.
     *
     * @param formulaIds       node priority formula ids to get nodes
     * @param sortFields       sorting field names, optional
     * @param sortDirections   sorting direction for each field, optional
     * @param firstResult      results to be skipped
     * @param maxResults       maximum number of results, optional, -1 means no limits
     * @return uniq set of nodes that use any of passed formulas
     * @throws DataAccessException error
     */
    List<T> getByPriority(int[] formulaIds, String[] sortFields,
            SortDirection[] sortDirections, int firstResult, int maxResults)
            throws DataAccessException;

    /**
     * Finds a node by hardware profile sha256
     *
     * @param hardwareProfileSha256 hardware profile sha256
     * @throws DataAccessException error
     */
    T getByHardwareProfile(String hardwareProfileSha256) throws DataAccessException;

    /**
     * Takes the same parameters, in the same order and with the same types, as
     * NodeGroupDao.applyDriverOptions, so change both together. Many neighbouring parameters share
     * a type (runs of int and of Set<String>), so swapped arguments still compile. Of the numeric
     * values, only configurationId and categoryReputationId are boxed and can be null; the int
     * ones always carry a value. ipAddressLimitingCidrs is typed as CidrBlock, while
     * untrustedClientCidrs and exceptionClientCidrs are plain strings. The node group counterpart
     * documents its int result as the number of objects affected.
     */
    int applyDriverOptions(
            int driverOptionId,
            int winMajorVersionMin,
            int winMajorVersionMax,
            int serviceLevelId,
            List<String> architectureValues,
            Set<String> osClients,
            Set<String> nodeGroupMatchAll,
            Set<String> nodeGroupMatchAny,
            Set<String> usergroupMatchAll,
            Set<String> usergroupMatchAny,
            List<String> machineTypeValues,
            List<String> machineClassValues,
            int driverOptionScopeId,
            List<CidrBlock> ipAddressLimitingCidrs,
            int cbpId,
            int groupPolicyApplyOrder,
            int bitmask,
            boolean createAutomatically,
            Set<Integer> domainIds,
            Integer configurationId,
            OptimizationProfile lastUsedOptimizationProfile,
            Set<String> expectedOptimizationProfiles,
            Set<String> unknownOptimizationProfiles,
            boolean configureForNcm,
            boolean usePerformanceMode,
            Set<String> hyperVSwitchNames,
            Set<String> availableConnectionTypes,
            Set<String> availableProtocols,
            Integer categoryReputationId,
            Set<String> validLoginTypes,
            Set<String> untrustedClientCidrs,
            Set<String> exceptionClientCidrs
    ) throws DataAccessException;

    /**
     * Counts all activated nodes assigned to filter node type(s).
     *
     * @param nodeType nodeType
     * @return total number of nodes
     * @throws DataAccessException error
     */
    int getActivatedNodeCount(PolicyNodeType nodeType) throws DataAccessException;

    /**
     * Returns the nodes tied to the given VmHost; the list return type allows several nodes per
     * host.
     */
    List<T> getByVmHost(VmHost vmHost) throws DataAccessException;

    /**
     * Gets all nodes hasn't been updated since given date.
     *
     * @param seenBeforeDate Date "since" inclusively
     * @return list of nodes that "unseen" from date "since"
     * @throws DataAccessException error
     */
    public List<T> getNotSeenSince(Date seenBeforeDate) throws DataAccessException;
}
