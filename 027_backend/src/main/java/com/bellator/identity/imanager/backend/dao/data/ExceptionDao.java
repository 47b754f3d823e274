/*
 * Declares queries for exception objects scoped to a trusted network and, optionally, to a policy
 * snapshot identified by a long id. It also declares calls that create, list and delete those
 * snapshots for a network, so snapshot-scoped reads depend on a snapshot created under that id.
 */
package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.DataObject;
import com.bellator.identity.common.data.TrustedNetwork;

import java.util.List;

import org.springframework.dao.DataAccessException;

/**
 * The exception data access object interface.
 */
public interface ExceptionDao<T extends DataObject>
    extends DataObjectDao<T>
{
    public List<T> getByTrustedNetwork( TrustedNetwork trustedNetwork )
        throws DataAccessException;

    /**
     * The includeRemoved flag widens the network lookup to removed exceptions.
     */
    public List<T> getByTrustedNetwork( TrustedNetwork trustedNetwork, boolean includeRemoved )
        throws DataAccessException;

    /**
     * The long id selects one policy snapshot of the network's exceptions.
     */
    public List<T> getByTrustedNetwork( TrustedNetwork trustedNetwork, long policySnapshotId )
        throws DataAccessException;

    public List<T> getByTrustedNetwork( TrustedNetwork trustedNetwork, long policySnapshotId, boolean includeRemoved )
        throws DataAccessException;

    public List<T> getAll( long policySnapshotId )
        throws DataAccessException;

    public List<T> getAll( long policySnapshotId, boolean includeRemoved )
        throws DataAccessException;

    /**
     * The caller supplies the snapshot id; the snapshot-scoped getters read by that same id.
     */
    public void createPolicySnapshot( TrustedNetwork trustedNetwork, long policySnapshotId )
        throws DataAccessException;

    public void deletePolicySnapshots( TrustedNetwork trustedNetwork )
        throws DataAccessException;

    /**
     * Returns a raw List, so its element type is not fixed by this interface.
     */
    public List getPolicySnapshots( TrustedNetwork trustedNetwork )
        throws DataAccessException;
}
