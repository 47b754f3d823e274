package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.Datastore;
import com.bellator.identity.common.data.VirtualManagementSystem;

import java.util.Collection;
import java.util.Date;

import org.springframework.dao.DataAccessException;

/**
 * The datastore data access object interface.
 */
public interface DatastoreDao
    extends DataObjectDao<Datastore>
{
    /**
     * Gets the datastore with the given name.
     * 
     * @return Datastore instance or null if not found.
     */
    public Datastore getByName( String name, VirtualManagementSystem vms )
        throws DataAccessException;

    /**
     * Gets the datastores of the virtual management system.
     * 
     * @param vms
     *            VirtualManagementSystem
     * @return Collection of Datastores
     */
    public Collection<Datastore> getByVirtualManagementSystem( VirtualManagementSystem vms )
        throws DataAccessException;

    /**
     * Gets the removed (or hidden) datastore of the virtual management system after the given date.
     * 
     * @param vms
     *            VirtualManagementSystem
     * @param removedAfter
     *            Only removed since date.
     * @return Collection of Datastores
     */
    public Collection<Datastore> getRemovedDatastores( VirtualManagementSystem vms, Date removedAfter )
        throws DataAccessException;

    /**
     * Gets the datastore count for the given virtual management system.
     * 
     * @param vms
     *            VirtualManagementSystem
     * @return datastore count
     */
    public int getCountForVirtualManagementSystem( VirtualManagementSystem vms )
        throws DataAccessException;
}
