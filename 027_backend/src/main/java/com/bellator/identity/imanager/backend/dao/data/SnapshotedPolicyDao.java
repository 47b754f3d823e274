package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.PolicySnapshot;
import com.bellator.identity.common.data.SnapshotedPolicy;
import com.bellator.identity.common.data.SortDirection;
import com.bellator.identity.common.data.TrustedNetwork;

import java.util.List;

import org.springframework.dao.DataAccessException;

/**
 * Stored policy copies keyed by snapshot. A snapshot is a long in microseconds, not the
 * milliseconds returned by Date.getTime(): a time of 1,500 ms is snapshot 1,500,000. Passing a
 * millisecond value looks up a different snapshot without any error. Because an int widens to
 * long, getByTrustedNetwork(tn, someInt) compiles as a snapshot lookup; the rule order overload is
 * the seven-argument form. deleteBySnapshot takes no trusted network, so it is not limited to one
 * network. getSnapshots returns PolicySnapshot objects, while the other queries return
 * SnapshotedPolicy. In the paged queries, firstResult rows are skipped and a maxResults of -1
 * means no limit, so firstResult 20 with maxResults 10 returns the 21st to 30th rows.
 * sortDirections[i] applies to sortFields[i].
 */
public interface SnapshotedPolicyDao extends DataObjectDao<SnapshotedPolicy> {

    /**
     * Returns all snapshoted policies for specified snapshot.
     *
     * @param snapshot snapshot in microseconds
     * @return snapshoted policies from specified snapshot
     * @throws DataAccessException error
     */
    List<SnapshotedPolicy> getBySnapshot(long snapshot) throws DataAccessException;

    /**
     * Returns all snapshoted policies for specified trusted network.
     *
     * @param trustedNetwork trusted network
     * @return snapshoted policies for specified trusted network
     * @throws DataAccessException error
     */
    List<SnapshotedPolicy> getByTrustedNetwork(TrustedNetwork trustedNetwork) throws DataAccessException;

    /**
     * Returns all snapshoted policies for specified trusted network, sorted and paginated as requested.
     *
     * @param trustedNetwork trusted network
     * @param sortFields sorting field names, optional
     * @param sortDirections sorting direction for each field, optional
     * @param firstResult results to be skipped
     * @param maxResults maximum number of results, optional, -1 means no limits
     * @return snapshoted policies for specified trusted network
     * @throws DataAccessException error
     */
    List<SnapshotedPolicy> getByTrustedNetwork(TrustedNetwork trustedNetwork, String[] sortFields,
            SortDirection[] sortDirections, int firstResult, int maxResults)
            throws DataAccessException;

    /**
     * Returns all snapshoted policies for specified trusted network and snapshot.
     *
     * @param trustedNetwork trusted network
     * @param snapshot snapshot in microseconds
     * @return snapshoted policies for specified snapshot
     * @throws DataAccessException error
     */
    List<SnapshotedPolicy> getByTrustedNetwork(TrustedNetwork trustedNetwork, long snapshot)
            throws DataAccessException;

    /**
     * Returns all snapshoted policies for specified trusted network and snapshot, sorted and paginated as necessary.
     *
     * @param trustedNetwork trusted network
     * @param snapshot snapshot in microseconds
     * @param sortFields sorting field names, optional
     * @param sortDirections sorting direction for each field, optional
     * @param firstResult results to be skipped
     * @param maxResults maximum number of results, optional, -1 means no limits
     * @return snapshoted policies for specified snapshot
     * @throws DataAccessException error
     */
    List<SnapshotedPolicy> getByTrustedNetwork(TrustedNetwork trustedNetwork, long snapshot,
            String[] sortFields, SortDirection[] sortDirections, int firstResult, int maxResults)
            throws DataAccessException;

    /**
     * Returns all snapshoted policies for specified trusted network, snapshot and rule order.
     *
     * @param trustedNetwork trusted network
     * @param snapshot snapshot in microseconds
     * @param ruleOrder rule order
     * @return snapshoted policies for specified snapshot
     * @throws DataAccessException error
     */
    List<SnapshotedPolicy> getByTrustedNetwork(TrustedNetwork trustedNetwork, long snapshot,
            int ruleOrder, String[] sortFields, SortDirection[] sortDirections,
            int firstResult, int maxResults)
            throws DataAccessException;

    /**
     * Counts all snapshoted policies for specified trusted network.
     * 
     * @param trustedNetwork trusted network
     * @return total number of snapshoted object
     * @throws DataAccessException error
     */
    int countAll(TrustedNetwork trustedNetwork) throws DataAccessException;

    /**
     * Deletes all snapshoted policies, related to trusted network.
     *
     * @param trustedNetwork trusted network
     * @throws DataAccessException error
     */
    void deleteByTrustedNetwork(TrustedNetwork trustedNetwork) throws DataAccessException;

    /**
     * Deletes all snapshoted policies, related to snapshot.
     *
     * @param snapshot snapshot in microseconds
     * @throws DataAccessException error
     */
    void deleteBySnapshot(long snapshot) throws DataAccessException;

    /**
     * Returns all available snapshots, sorted and paginated as necessary.
     *
     * @param tn trusted network
     * @param sortFields sorting field names
     * @param sortDirections sorting direction for each field
     * @param firstResult results to be skipped
     * @param maxResults maximum number of results, optional, -1 means no limits
     *
     * @return list of snapshots
     *
     * @throws DataAccessException error
     */
    List<PolicySnapshot> getSnapshots(TrustedNetwork tn, String[] sortFields, SortDirection[] sortDirections,
            int firstResult, int maxResults) throws DataAccessException;

    /**
     * Returns all snapshots for given trusted network.
     *
     * @param tn trusted network to get snapshots for
     *
     * @return list of snapshots
     *
     * @throws DataAccessException error
     */
    List<PolicySnapshot> getSnapshots(TrustedNetwork tn) throws DataAccessException;
}
