// Stand-in: replaces the vSphere Web Services SDK (vim25) port interface that no registry serves.
// Written from its callers (the vc2x reader and connection in 026_backend); it declares only the
// operations they call. VimService hands out an implementation that sends each call as JSON over
// HTTP to the endpoint set in the request context (see VimHttpPort); the stand-in vCenter in
// stubs.vms answers it.
package com.vmware.vim25;

import java.util.List;

public interface VimPortType {

	ServiceContent retrieveServiceContent(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

	/**
	 * Opens a session; with session keeping on, later calls on the same port run in it.
	 */
	void login(ManagedObjectReference _this, String userName, String password, String locale)
			throws InvalidLocaleFaultMsg, InvalidLoginFaultMsg, RuntimeFaultFaultMsg;

	void logout(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

	List<ObjectContent> retrieveProperties(ManagedObjectReference _this, List<PropertyFilterSpec> specSet)
			throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg;

	/**
	 * Finds a virtual machine (vmSearch true) or host by its BIOS UUID; null when none has it.
	 */
	ManagedObjectReference findByUuid(ManagedObjectReference _this, ManagedObjectReference datacenter, String uuid,
			Boolean vmSearch, Boolean instanceUuid) throws RuntimeFaultFaultMsg;

	List<PerfEntityMetricBase> queryPerf(ManagedObjectReference _this, List<PerfQuerySpec> querySpec)
			throws RuntimeFaultFaultMsg;

	ManagedObjectReference createCollectorForTasks(ManagedObjectReference _this, TaskFilterSpec filter)
			throws InvalidStateFaultMsg, RuntimeFaultFaultMsg;

	/**
	 * The next page of at most maxCount tasks; an empty list once all have been read.
	 */
	List<TaskInfo> readNextTasks(ManagedObjectReference _this, int maxCount) throws RuntimeFaultFaultMsg;

	ManagedObjectReference createCollectorForEvents(ManagedObjectReference _this, EventFilterSpec filter)
			throws InvalidStateFaultMsg, RuntimeFaultFaultMsg;

	List<Event> readNextEvents(ManagedObjectReference _this, int maxCount) throws RuntimeFaultFaultMsg;

	void destroyCollector(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;
}
