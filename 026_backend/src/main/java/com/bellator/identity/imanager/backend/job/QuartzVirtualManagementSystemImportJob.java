/*
 * Starts an import of a virtual management system and blocks until it finishes. It reads a VMS id,
 * an optional group-type ordinal and an optional push-policy flag from the stored job's
 * attributes. It then starts the import through the import service bean and polls that import's
 * status by its returned id until the state is COMPLETE or ERROR. The status's audit message
 * becomes the job result. Because it is a StatefulJob, Quartz does not run it concurrently with
 * itself.
 */
package com.bellator.identity.imanager.backend.job;

import com.bellator.identity.common.data.VirtualMachineGroupType;
import com.bellator.identity.common.data.VirtualManagementSystemImportState;
import com.bellator.identity.common.data.VirtualManagementSystemImportStatus;
import com.bellator.identity.imanager.backend.service.VirtualManagementSystemImportService;

import java.util.Map;

import org.quartz.StatefulJob;

/**
 * Import the contents of a virtualization server and wait until the import
 * has completed or failed.
 */
public class QuartzVirtualManagementSystemImportJob extends AbstractQuartzStorableJobExecutionAction implements StatefulJob {

	/**
	 * Pause between status polls, in milliseconds, passed to Thread.sleep.
	 */
	private static final int IMPORT_WAIT_CYCLE = 100;

	public static final String VMS_ID_ATTRIBUTE_KEY = "VMS_ID";
	
	public static final String PUSH_DIRTY_POLICY_AFTER_IMPORT_KEY = "PUSH_DIRTY_POLICY";
	
	public static final String VM_GROUP_ENUM_ID = "VM_GROUP_ENUM_ID";
	
	public QuartzVirtualManagementSystemImportJob() {
		super();
		// executeImpl blocks for the whole import, so the transaction timeout is raised to 9999
		// seconds.
		setTransactionTimeoutSeconds(9999);
	}
	
	@Override
	protected Object executeImpl() throws Exception {
		
		Map jobAttributes = getStorableJob().getAttributes();
		
		if(!jobAttributes.containsKey(VMS_ID_ATTRIBUTE_KEY)) {
			throw new IllegalArgumentException("VMS ID not associated with job");
		}
		
		int vmsId = Integer.parseInt(jobAttributes.get(VMS_ID_ATTRIBUTE_KEY).toString());
		// Ordinal into VirtualMachineGroupType.values(), so "1" selects values()[1]; when the
		// attribute is absent, -1 is used and a null group type is passed.
		int vmEnumOrdId = jobAttributes.containsKey(VM_GROUP_ENUM_ID) ? Integer.parseInt(jobAttributes.get(VM_GROUP_ENUM_ID).toString()) : -1;
		boolean pushPolicyAfterImport = false;
		
		if(jobAttributes.containsKey(PUSH_DIRTY_POLICY_AFTER_IMPORT_KEY)) {
			// Boolean.parseBoolean gives true only for "true", ignoring case; any other text
			// leaves the flag false.
			pushPolicyAfterImport = Boolean.parseBoolean(jobAttributes.get(PUSH_DIRTY_POLICY_AFTER_IMPORT_KEY).toString());
		}
		
		VirtualManagementSystemImportService importService = 
				(VirtualManagementSystemImportService)getBean("virtualManagementSystemImportService");
		
		String importId = importService.initiateImport(vmsId,(vmEnumOrdId != -1 ? VirtualMachineGroupType.values()[vmEnumOrdId] : null),pushPolicyAfterImport);
		
		VirtualManagementSystemImportStatus status;
		
		do {
			status = importService.getImportStatus(importId);
			
			if(status.getState() == VirtualManagementSystemImportState.COMPLETE ||
					status.getState() == VirtualManagementSystemImportState.ERROR) {
				break;
			} else {
				Thread.sleep(IMPORT_WAIT_CYCLE);
			}
		} while(true);
		
		return status.getAuditMessage();
		
	}
}
