package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.common.net.CidrBlock;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.NodeGroup;
import com.bellator.identity.common.data.OptimizationProfile;
import com.bellator.identity.common.data.SmartGroupOptions;
import com.bellator.identity.common.data.VirtualManagementSystem;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.dao.DataAccessException;

public interface NodeGroupDao extends PolicyNodeDao<NodeGroup>, DirtyStatusDao {

    /**
     * Finds node group by name and domain.
     *
     * @param name   name
     * @param domain domain
     * @return node group or null
     * @throws DataAccessException error
     */
    NodeGroup getByNameAndVirtualManagementSystem(String name, VirtualManagementSystem domain) throws DataAccessException;

    /**
     * Finds node groups with given name.
     *
     * @param name name
     * @return node groups with given name
     * @throws DataAccessException error
     */
    Collection<NodeGroup> getByName(String name) throws DataAccessException;

    /**
     * Counts node groups.
     *
     * @return count cumulative count of AD groups a domain
     * @throws DataAccessException error
     */
    @Override
    int getCountForVirtualManagementSystem(VirtualManagementSystem domain) throws DataAccessException;

    /**
     * Checks if node is a member of node group.
     *
     * @param nodeGroup node group to check
     * @param node      node to check
     * @return true if node is its member, false otherwise
     * @throws DataAccessException error
     */
    boolean isMember(NodeGroup nodeGroup, Node node) throws DataAccessException;

    /**
     * Finds node group members.
     *
     * @param nodeGroup node group to find members for
     * @return node group members
     * @throws DataAccessException error
     */
    Collection<Node> getMembers(NodeGroup nodeGroup) throws DataAccessException;

    /**
     * Counts node group members.
     *
     * @param nodeGroup node group to count members for
     * @return number of node group members
     * @throws DataAccessException error
     */
    int getMemberCount(NodeGroup nodeGroup) throws DataAccessException;

    /**
     * Adds passed nodes to node group as members.
     *
     * @param nodeGroup node group to add members
     * @param nodes     nodes to be added
     * @return number of new members added
     * @throws DataAccessException error
     */
    int addMembers(NodeGroup nodeGroup, Collection<Node> nodes) throws DataAccessException;

    /**
     * Sets passed nodes to node group as members.
     *
     * @param nodeGroup node group to add members
     * @param nodes     nodes to be added
     * @return number of new members added
     * @throws DataAccessException error
     */
    int setMembers(NodeGroup nodeGroup, Collection<Node> nodes) throws DataAccessException;

    /**
     * Removes passed nodes from node group members.
     *
     * @param nodeGroup node group to removes members
     * @param nodes     nodes to be removed
     * @return number of members removed
     * @throws DataAccessException error
     */
    int removeMembers(NodeGroup nodeGroup, Collection<Node> nodes) throws DataAccessException;

    /**
     * Applies driver options to node groups.
     *
     * @return number of objects affected
     * @throws DataAccessException error
     */
    int applyDriverOptions(
            int driverOptionsId,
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
     * Rebuilds auto groups
     *
     * @throws DataAccessException error
     */
    void rebuildAutoGroups() throws DataAccessException;

    /**
     * Rebuilds auto groups for given node
     *
     * @param node node to rebuild auto groups for
     * @throws DataAccessException error
     */
    void rebuildAutoGroups(Node node) throws DataAccessException;

    /**
     * Returns SmartGroup Options
     *
     * @return smart group options
     * @throws DataAccessException error
     */
    public SmartGroupOptions getSmartGroupOptions() throws DataAccessException;

}
