/*
 * Declares the read contract for pulling inventory and performance data from one virtual
 * management system. Each listing method takes the system to query, a since date and a listener,
 * and returns nothing, so any objects read, errors or warnings can only come back through the
 * listener's callbacks. The metric queries also take the listener but return their samples as a
 * collection. Every method declares Spring's unchecked DataAccessException.
 */
package com.bellator.identity.imanager.backend.dao.vms;

import com.bellator.identity.common.data.VirtualMachineGroupType;
import com.bellator.identity.common.data.VirtualManagementSystem;
import com.bellator.identity.common.data.VirtualManagementSystemType;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import org.springframework.dao.DataAccessException;

public interface VirtualManagementSystemDataDao {
	/**
	 * Lets a caller check a system's type against the one this implementation expects before
	 * handing the system to it.
	 */
	public VirtualManagementSystemType getExpectedVirtualManagementSystemType();

	public void getVirtualMachines(final VirtualManagementSystem vms,
			final Date since,
			final VirtualManagementSystemDataListener callback)
			throws DataAccessException;

	public void getDatastores(final VirtualManagementSystem vms,
			final Date since,
			final VirtualManagementSystemDataListener callback)
			throws DataAccessException;

	public void getClusters(final VirtualManagementSystem vms,
			final Date since,
			final VirtualManagementSystemDataListener callback)
			throws DataAccessException;

	public void getDatacenters(final VirtualManagementSystem vms,
			final Date since,
			final VirtualManagementSystemDataListener callback)
			throws DataAccessException;

	/**
	 * Follows the same callback pattern as the other listing methods, narrowed by the group type
	 * to list.
	 */
	public void getVirtualMachineGroups(final VirtualManagementSystem vms,
			final VirtualMachineGroupType groupType, final Date since,
			final VirtualManagementSystemDataListener callback)
			throws DataAccessException;

	/**
	 * Metric query bounded by a predefined query interval rather than explicit start and end
	 * times, for the given objects and counter types.
	 */
	public Collection<VirtualMetric> getMetrics(
			final VirtualManagementSystem vms,
			final AbstractVirtualObject[] objects,
			final VirtualMetricType[] counters,
			final VirtualMachineMetricQueryInterval queryInterval,
			final boolean refreshCache,
			final VirtualManagementSystemDataListener callback)
			throws DataAccessException;

	/**
	 * Explicit-range variant taking Date bounds and a sample interval whose length comes from
	 * VirtualMetricSampleInterval.
	 */
	public Collection<VirtualMetric> getMetrics(
			final VirtualManagementSystem vms,
			final AbstractVirtualObject[] objects,
			final VirtualMetricType[] counters, final Date start,
			final Date end, final VirtualMetricSampleInterval sampleInterval,
			final boolean refreshCache,
			final VirtualManagementSystemDataListener callback)
			throws DataAccessException;

	/**
	 * Same range query with Calendar bounds instead of Date.
	 */
	public Collection<VirtualMetric> getMetrics(
			final VirtualManagementSystem vms,
			final AbstractVirtualObject[] objects,
			final VirtualMetricType[] counters, final Calendar start,
			final Calendar end, final VirtualMetricSampleInterval sampleInterval,
			final boolean refreshCache,
			final VirtualManagementSystemDataListener callback)
			throws DataAccessException;
	
	/**
	 * Fetches one virtual machine by its string id and returns it directly, while still taking a
	 * listener.
	 */
	public VirtualMachine getVirtualMachine(final VirtualManagementSystem vms, final String id, final VirtualManagementSystemDataListener callback) throws DataAccessException;
}
