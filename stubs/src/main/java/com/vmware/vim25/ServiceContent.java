// Stand-in: replaces the vSphere Web Services SDK (vim25) data type ServiceContent that no registry
// serves. Written from its callers (the vc2x reader and connection in 026_backend, and the stand-in
// vCenter in stubs.vms); it carries only the members they use.
package com.vmware.vim25;

public class ServiceContent {

	protected ManagedObjectReference rootFolder;

	protected ManagedObjectReference propertyCollector;

	protected ManagedObjectReference sessionManager;

	protected ManagedObjectReference searchIndex;

	protected ManagedObjectReference perfManager;

	protected ManagedObjectReference taskManager;

	protected ManagedObjectReference eventManager;

	public ManagedObjectReference getRootFolder() {
		return rootFolder;
	}

	public void setRootFolder(ManagedObjectReference rootFolder) {
		this.rootFolder = rootFolder;
	}

	public ManagedObjectReference getPropertyCollector() {
		return propertyCollector;
	}

	public void setPropertyCollector(ManagedObjectReference propertyCollector) {
		this.propertyCollector = propertyCollector;
	}

	public ManagedObjectReference getSessionManager() {
		return sessionManager;
	}

	public void setSessionManager(ManagedObjectReference sessionManager) {
		this.sessionManager = sessionManager;
	}

	public ManagedObjectReference getSearchIndex() {
		return searchIndex;
	}

	public void setSearchIndex(ManagedObjectReference searchIndex) {
		this.searchIndex = searchIndex;
	}

	public ManagedObjectReference getPerfManager() {
		return perfManager;
	}

	public void setPerfManager(ManagedObjectReference perfManager) {
		this.perfManager = perfManager;
	}

	public ManagedObjectReference getTaskManager() {
		return taskManager;
	}

	public void setTaskManager(ManagedObjectReference taskManager) {
		this.taskManager = taskManager;
	}

	public ManagedObjectReference getEventManager() {
		return eventManager;
	}

	public void setEventManager(ManagedObjectReference eventManager) {
		this.eventManager = eventManager;
	}
}
