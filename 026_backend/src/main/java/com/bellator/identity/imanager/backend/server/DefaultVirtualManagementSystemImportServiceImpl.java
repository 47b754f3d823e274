/*
 * Runs virtual management system imports asynchronously, with at most one active import per VMS.
 * doImport looks up any stored status for the VMS and refuses a new import while that one is
 * neither COMPLETE nor ERROR. Otherwise it clears the old status, stores a fresh one, and hands it
 * to a worker bean run on the scheduled executor. The UUID under which the status is stored is
 * returned as the import id, which getImportStatus(String) takes. The int and VMS overloads
 * instead search stored statuses by VMS id, using the inner match condition.
 */
package com.bellator.identity.imanager.backend.server;

import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.data.VirtualMachineGroupType;
import com.bellator.identity.common.data.VirtualManagementSystem;
import com.bellator.identity.common.data.VirtualManagementSystemImportState;
import com.bellator.identity.common.data.VirtualManagementSystemImportStatus;
import com.bellator.identity.imanager.backend.service.VirtualManagementSystemImportService;
import com.bellator.identity.imanager.backend.service.VirtualManagementSystemImportServiceException;

import java.util.UUID;

import org.springframework.aop.framework.Advised;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class DefaultVirtualManagementSystemImportServiceImpl extends 
		AbstractAsynchronousServiceImpl<VirtualManagementSystemImportStatus>
		implements VirtualManagementSystemImportService, ApplicationContextAware {

	/**
	 * Name of the Spring bean looked up for each import; it must be an AOP proxy whose target is a
	 * VirtualManagementSystemImportWorkerRunnable.
	 */
	private String workerBeanName;

	/**
	 * Set by Spring through ApplicationContextAware and used to fetch the worker bean.
	 */
	private ApplicationContext applicationContext;
	
	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	public String getWorkerBeanName() {
		return workerBeanName;
	}

	public void setWorkerBeanName(String workerBeanName) {
		this.workerBeanName = workerBeanName;
	}

	@Override
	public VirtualManagementSystemImportStatus getImportStatus(String importIdentifier) throws ServiceException {

		VirtualManagementSystemImportStatus status = getStatus(importIdentifier);
		
		// Unlike the int overload, an unknown id here is an error with code 2301 rather than a
		// null result.
		if(status == null) {
			getLog().warn("No active import found for indentifier: " + importIdentifier);
			throw new VirtualManagementSystemImportServiceException(2301);
		}
		
		return status;
	}	
	
	@Override
	public VirtualManagementSystemImportStatus getImportStatus(VirtualManagementSystem vms) throws ServiceException {
		
		if(vms == null) {
			throw new VirtualManagementSystemImportServiceException(1001);
		}
		
		return getImportStatus(vms.getId());
	}

	@Override
	public VirtualManagementSystemImportStatus getImportStatus(final int vmsId) throws ServiceException {
				
		UUID uuid = findMatchingStatus(new VirtualManagementSystemIdStatusMatchCondition(vmsId));
		
		// Returns null when no stored status belongs to this VMS.
		return (uuid != null ? getStatus(uuid) : null);
	}	
	
	@Override
	public String initiateImport(VirtualManagementSystem vms, VirtualMachineGroupType vmGroupType,boolean pushPolicyAfterImport) throws ServiceException {

		return doImport(vms.getId(), pushPolicyAfterImport,vmGroupType);

	}

	@Override
	public String initiateImport(int vmsId,
			VirtualMachineGroupType vmGroupType,boolean pushPolicyAfterImport) throws ServiceException {
		return doImport(vmsId, pushPolicyAfterImport,vmGroupType);
	}

	private void startImportWorkerThread(final int vmsId,final boolean pushPolicyAfterImport,
			final VirtualMachineGroupType vmGroupType,VirtualManagementSystemImportStatus status) {
		// The worker is fully configured before execute, so it sees all settings when it runs.
		// The bean is a transactional proxy (run() is @Transactional) that implements Runnable only:
		// the worker behind it is configured, and the proxy runs it.
		Runnable workerBean = (Runnable)getApplicationContext().getBean(getWorkerBeanName());
		VirtualManagementSystemImportWorkerRunnable worker;
		try {
			// Any failure in unwrapping becomes an IllegalStateException, including a bean that is
			// not Advised or a target of another type.
			worker = (VirtualManagementSystemImportWorkerRunnable)((Advised)workerBean).getTargetSource().getTarget();
		} catch (Exception e) {
			throw new IllegalStateException("No import worker behind bean " + getWorkerBeanName(), e);
		}
		worker.setVirtualManagementSystemId(vmsId);
		worker.setStatus(status);
		worker.setPushPolicyAfterImport(pushPolicyAfterImport);
		worker.setVmGroupType(vmGroupType);
		// execute only schedules the run, so doImport returns the id while the import proceeds on
		// an executor thread.
		getScheduledExecutorService().execute(workerBean);
	}
	
	private String doImport(final int vmsId, final boolean pushPolicyAfterImport, final VirtualMachineGroupType vmGroupType) throws ServiceException {
		
		if(getLog().isDebugEnabled()) {
			getLog().debug("Initiating import for VMS: " + vmsId);
		}
		
		VirtualManagementSystemImportStatus vmsImportStatus = getImportStatus(vmsId);
		// Any state other than COMPLETE or ERROR means an import for this VMS is still in
		// progress, so a second one is refused with code 1003.
		if(vmsImportStatus != null && vmsImportStatus.getState() != VirtualManagementSystemImportState.COMPLETE 
				&& vmsImportStatus.getState() != VirtualManagementSystemImportState.ERROR ) {
			throw new VirtualManagementSystemImportServiceException(1003);
		} else if(vmsImportStatus != null) {
			if(getLog().isDebugEnabled()) {
				getLog().debug("Previous import status for vms found that is complete.  Removing");	
			}
			// getImportStatus returned the status itself rather than its key, so the key is
			// searched again to remove the finished entry before a new one is stored.
			UUID toRemoveUuid = findMatchingStatus(new VirtualManagementSystemIdStatusMatchCondition(vmsId));
			
			if(toRemoveUuid != null) {
				clearStatus(toRemoveUuid);
			}
		}
				
		VirtualManagementSystemImportStatus status = new VirtualManagementSystemImportStatus();
		status.setVirtualManagementSystemId(vmsId);
		
		// The status is stored before the worker starts, so both the returned id and a later
		// doImport for the same VMS can find it at once.
		UUID uuid = storeStatus(status);

		startImportWorkerThread(vmsId, pushPolicyAfterImport,vmGroupType,status);
		
		return uuid.toString();		
		
	}
	
	/**
	 * Matches a stored status to a VMS by id, and each side prefers its VMS object's id when
	 * present. The status uses getVirtualManagementSystem() if set, otherwise its stored id. The
	 * condition uses the object given to its constructor, otherwise the int. For example, a status
	 * holding only id 7 matches a condition built with 7.
	 */
	final class VirtualManagementSystemIdStatusMatchCondition implements StatusMatchCondition<VirtualManagementSystemImportStatus> {

		private VirtualManagementSystem vms;
		
		private int vmsId;
		
		public VirtualManagementSystemIdStatusMatchCondition(final VirtualManagementSystem vms) {
			super();
			this.vms = vms;
		}
		
		public VirtualManagementSystemIdStatusMatchCondition(final int vmsId) {
			super();
			this.vmsId = vmsId;
		}

		public boolean matches(VirtualManagementSystemImportStatus status) {
			int srcDomId = (status.getVirtualManagementSystem() != null ? 
						status.getVirtualManagementSystem().getId() : status.getVirtualManagementSystemId());
			int thisDomId = (vms != null? vms.getId() : vmsId);
			return (srcDomId == thisDomId);			 
		}
		
	}

}
