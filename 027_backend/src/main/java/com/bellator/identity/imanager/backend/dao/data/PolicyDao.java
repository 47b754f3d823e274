package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.ChargePlan;
import com.bellator.identity.common.data.Domain;
import com.bellator.identity.common.data.Policy;
import com.bellator.identity.common.data.ServiceLevel;
import com.bellator.identity.common.data.SortDirection;
import com.bellator.identity.common.data.TimeWindow;
import com.bellator.identity.common.data.TrustedNetwork;

import java.util.HashMap;
import java.util.List;

import org.springframework.dao.DataAccessException;

public interface PolicyDao extends DataObjectDao<Policy>, TrustedNetworkDirtyStatusDao {

    /**
     * Returns all policies.
     *
     * @param startFromRuleOrder minimum rule order
     * @return list of objects
     * @throws DataAccessException error
     */
    List<Policy> getAll(int startFromRuleOrder) throws DataAccessException;

    /**
     * Returns all policies, filtered and sorted as specified.
     *
     * @param startFromRuleOrder minimum rule order
     * @param enabledFlag      filter by enabled flag
     * @param sortFields       sorting field names
     * @param sortDirections   sorting direction for each field
     * @param firstResult      results to be skipped
     * @param maxResults       maximum number of results, optional, -1 means no limits
     * @return list of enabled or disabled objects
     * @throws DataAccessException error
     */
    List<Policy> getAll(int startFromRuleOrder, boolean enabledFlag, String[] sortFields,
            SortDirection[] sortDirections, int firstResult, int maxResults) throws DataAccessException;

    /**
     * Returns all policies, filtered and sorted as specified.
     *
     * @param startFromRuleOrder minimum rule order
     * @param enabled          filter by enabled flag
     * @param filter           filter
     * @param sortFields       sorting field names
     * @param sortDirections   sorting direction for each field
     * @param firstResult      results to be skipped
     * @param maxResults       maximum number of results, optional, -1 means no limits
     * @return list of enabled or disabled objects
     * @throws DataAccessException error
     */
    List<Policy> getAll(int startFromRuleOrder, boolean enabled, String filter, String[] sortFields,
            SortDirection[] sortDirections, int firstResult, int maxResults) throws DataAccessException;

    /**
     * Returns all policies for specified trusted network.
     *
     * @param trustedNetwork trusted network
     * @return list of objects
     * @throws DataAccessException error
     */
    List<Policy> getByTrustedNetwork(TrustedNetwork trustedNetwork) throws DataAccessException;

    /**
     * Returns all policies for specified trusted network.
     *
     * @param trustedNetwork     trusted network
     * @param startFromRuleOrder minimum rule order
     * @return list of objects
     * @throws DataAccessException error
     */
    List<Policy> getByTrustedNetwork(TrustedNetwork trustedNetwork, int startFromRuleOrder) throws DataAccessException;

    /**
     * Returns all policies for specified trusted network.
     *
     * @param trustedNetwork     trusted network
     * @param startFromRuleOrder minimum rule order
     * @param enabled            filter by enabled flag
     * @return list of objects
     * @throws DataAccessException error
     */
    List<Policy> getByTrustedNetwork(TrustedNetwork trustedNetwork, int startFromRuleOrder, boolean enabled)
            throws DataAccessException;

    /**
     * Returns all policies for specified trusted network, filtered and sorted as specified.
     *
     * @param trustedNetwork   trusted network
     * @param enabled          filter by enabled flag
     * @param sortFields       sorting field names
     * @param sortDirections   sorting direction for each field
     * @param firstResult      results to be skipped
     * @param maxResults       maximum number of results, optional, -1 means no limits
     * @return list of objects
     * @throws DataAccessException error
     */
    List<Policy> getByTrustedNetwork(TrustedNetwork trustedNetwork, boolean enabled, String[] sortFields,
            SortDirection[] sortDirections, int firstResult, int maxResults) throws DataAccessException;

    /**
     * Returns all policies for specified trusted network, filtered and sorted as specified.
     *
     * @param trustedNetwork   trusted network
     * @param enabled          filter by enabled flag
     * @param startFromRuleOrder minimum rule order
     * @param sortFields       sorting field names
     * @param sortDirections   sorting direction for each field
     * @param firstResult      results to be skipped
     * @param maxResults       maximum number of results, optional, -1 means no limits
     * @return list of objects
     * @throws DataAccessException error
     */
    List<Policy> getByTrustedNetwork(TrustedNetwork trustedNetwork, boolean enabled, int startFromRuleOrder,
            String[] sortFields, SortDirection[] sortDirections, int firstResult, int maxResults)
            throws DataAccessException;

    /**
     * Returns all policies for specified trusted network, filtered and sorted as specified.
     *
     * @param trustedNetwork   trusted network
     * @param enabled          filter by enabled flag
     * @param filter           filter
     * @param sortFields       sorting field names
     * @param sortDirections   sorting direction for each field
     * @param firstResult      results to be skipped
     * @param maxResults       maximum number of results, optional, -1 means no limits
     * @return list of enabled or disabled objects
     * @throws DataAccessException error
     */
    List<Policy> getByTrustedNetwork(TrustedNetwork trustedNetwork, boolean enabled, String filter,
            String[] sortFields, SortDirection[] sortDirections, int firstResult, int maxResults)
            throws DataAccessException;

    /**
     * Returns all policies for specified trusted network, filtered and sorted as specified.
     *
     * @param trustedNetwork   trusted network
     * @param enabled          filter by enabled flag
     * @param startFromRuleOrder minimum rule order
     * @param filter           filter
     * @param sortFields       sorting field names
     * @param sortDirections   sorting direction for each field
     * @param firstResult      results to be skipped
     * @param maxResults       maximum number of results, optional, -1 means no limits
     * @return list of enabled or disabled objects
     * @throws DataAccessException error
     */
    List<Policy> getByTrustedNetwork(TrustedNetwork trustedNetwork, boolean enabled, int startFromRuleOrder,
            String filter, String[] sortFields, SortDirection[] sortDirections, int firstResult, int maxResults)
            throws DataAccessException;

    /**
     * Returns all policies for specified time window.
     *
     * @param timeWindow time window
     * @return list of objects
     * @throws DataAccessException error
     */
    List<Policy> getByTimeWindow(TimeWindow timeWindow) throws DataAccessException;

    /**
     * Returns all policies for specified time window, filtered and sorted as specified.
     *
     * @param timeWindow     time window
     * @param enabled        filter by enabled flag
     * @param sortFields     sorting field names
     * @param sortDirections sorting direction for each field
     * @param firstResult    results to be skipped
     * @param maxResults     maximum number of results, optional, -1 means no limits
     * @return list of objects
     * @throws DataAccessException error
     */
    List<Policy> getByTimeWindow(TimeWindow timeWindow, boolean enabled, String[] sortFields,
            SortDirection[] sortDirections, int firstResult, int maxResults) throws DataAccessException;

    /**
     * Returns all policies for specified domain.
     *
     * @param domain domain
     * @return list of objects
     * @throws DataAccessException error
     */
    List<Policy> getByDomain(Domain domain) throws DataAccessException;

    /**
     * Returns all policies for specified domain.
     *
     * @param domain             domain
     * @param startFromRuleOrder minimum rule order
     * @return list of objects
     * @throws DataAccessException error
     */
    List<Policy> getByDomain(Domain domain, int startFromRuleOrder) throws DataAccessException;

    /**
     * Returns all policies for specified service level.
     *
     * @param serviceLevel service level
     * @return list of objects
     * @throws DataAccessException error
     */
    List<Policy> getByServiceLevel(ServiceLevel serviceLevel) throws DataAccessException;

    /**
     * Returns all policies for specified charge plan.
     *
     * @param chargePlan charge plan
     * @return list of objects
     * @throws DataAccessException error
     */
    List<Policy> getByChargePlan(ChargePlan chargePlan) throws DataAccessException;

    /**
     * Counts all enabled or disabled objects.
     *
     * @param enabledFlag        filter by enabled flag
     * @param trustedNetwork     trusted network
     * @param startFromRuleOrder minimum rule order
     * @return total number of objects
     * @throws DataAccessException error
     */
    int countAll(boolean enabledFlag, TrustedNetwork trustedNetwork, int startFromRuleOrder) throws DataAccessException;

    /**
     * Counts policies, filtered as specified.
     *
     * @param enabledFlag        filter by enabled flag
     * @param trustedNetwork     trusted network
     * @param startFromRuleOrder minimum rule order
     * @param filter             filter string
     * @return total number of objects
     * @throws DataAccessException error
     */
    int countAll(boolean enabledFlag, TrustedNetwork trustedNetwork, int startFromRuleOrder, String filter)
            throws DataAccessException;

    /**
     * Returns maximum rule order for specified trusted network.
     *
     * @param trustedNetwork trusted network which rule order should be found
     * @param startFromRuleOrder minimum rule order
     * @return maximum rule order or 0 if there is no rules
     * @throws DataAccessException error
     */
    int getMaxRuleOrder(TrustedNetwork trustedNetwork, int startFromRuleOrder) throws DataAccessException;

    /**
     * Finds object by rule order and trusted network.
     *
     * @param trustedNetwork trusted network to find object in
     * @param startFromRuleOrder minimum rule order
     * @param ruleOrder      rule order of rule to be found
     * @return rule object or null
     * @throws DataAccessException error
     */
    Policy getByRuleOrder(TrustedNetwork trustedNetwork, int startFromRuleOrder, int ruleOrder) throws DataAccessException;

    /**
     * Gets rules with rule orders above specified one.
     *
     * @param trustedNetwork trusted network to find object in
     * @param startFromRuleOrder minimum rule order
     * @param ruleOrder      rule order
     * @return list of rules above specified rule order
     * @throws DataAccessException error
     */
    List<Policy> getAboveRuleOrder(TrustedNetwork trustedNetwork, int startFromRuleOrder, int ruleOrder) throws DataAccessException;

    /**
     * Inserts object at specified rule order in trusted network, shifting all the
     * rules below down.
     *
     * @param rule      rule to be inserted
     * @param ruleOrder to be used to insert rule
     * @return inserted rule
     * @throws DataAccessException error
     */
    Policy insertAtRuleOrder(Policy rule, int ruleOrder) throws DataAccessException;

    /**
     * Does atomic switch of 2 rules in trusted network, updating rule orders.
     *
     * @param firstRule  rule to be switched
     * @param secondRule rule to be switched
     * @throws DataAccessException error
     */
    void switchRuleOrder(Policy firstRule, Policy secondRule) throws DataAccessException;

    /**
     * Gets service level by id map.
     *
     * @return map of service level objects by their id
     * @throws DataAccessException error
     */
    HashMap<Integer, ServiceLevel> getServiceLevelMap() throws DataAccessException;

    /**
     * Gets charge plan by id map.
     *
     * @return map of charge plan objects by their id
     * @throws DataAccessException error
     */
    HashMap<Integer, ChargePlan> getChargePlanMap() throws DataAccessException;

    /**
     * Gets both charge plan by id and service by id map.
     *
     * @return map of service level objects by their id and charge plan objects
     *         by their id
     * @throws DataAccessException error
     */
    HashMap<Integer, Object[]> getServiceLevelAndChargePlanMap() throws DataAccessException;

    /**
     * Deletes all policies for given trusted network.
     *
     * @param trustedNetwork TN to delete policies for
     * @param enabled        filter by enabled flag
     * @throws DataAccessException error
     */
    void deleteAll(TrustedNetwork trustedNetwork, boolean enabled) throws DataAccessException;

    /**
     * Removes all policies without any object attached to them (there is no groups, node groups and type attached)
     *
     * @throws DataAccessException error
     */
    public void cleanupRules() throws DataAccessException;

    /**
     * Fixes rule order of policies in given trusted network.
     *
     * @param tn                 trusted network
     * @param startFromRuleOrder minimum rule order
     * @throws DataAccessException error
     */
    public void fixRuleOrder(TrustedNetwork tn, int startFromRuleOrder) throws DataAccessException;

}
