/*
 * Declares data access for VmHost objects on top of the DataObjectDao contract, adding lookups
 * that take a VirtualManagementSystem.
 */
package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.VirtualManagementSystem;
import com.bellator.identity.common.data.VmHost;

import java.util.Collection;
import java.util.Date;

import org.springframework.dao.DataAccessException;

/**
 * <p>Interface for database access to {@link VmHost}.</p>
 *
 */
public interface VmHostDao extends
		DataObjectDao<VmHost> {

	/**
	 * The parent system is passed along with the vmId.
	 */
	public VmHost getByVmId(VirtualManagementSystem parent, String vmId) throws DataAccessException;

	public Collection<VmHost> getByVirtualManagementSystem(VirtualManagementSystem vms) throws DataAccessException;
	
	/**
	 * modifiedBefore is the cut-off date passed with the system.
	 */
	public Collection<VmHost> getRemovedVmHosts(VirtualManagementSystem vms, Date modifiedBefore) throws DataAccessException;
}
