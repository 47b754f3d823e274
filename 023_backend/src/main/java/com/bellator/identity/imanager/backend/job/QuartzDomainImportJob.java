/*
 * Runs one domain import as a Quartz job. It reads the domain id and two optional flags from the
 * stored job's attributes and calls the import service's blocking entry point. A failed import
 * becomes a thrown exception, and a successful one returns its audit message as the job result.
 */
package com.bellator.identity.imanager.backend.job;

import com.bellator.identity.common.data.DomainImportState;
import com.bellator.identity.common.data.DomainImportStatus;
import com.bellator.identity.imanager.backend.service.DomainImportService;

import java.util.Map;

import org.quartz.StatefulJob;

public class QuartzDomainImportJob extends AbstractQuartzStorableJobExecutionAction implements StatefulJob {
	public static final String DOMAIN_ID_ATTRIBUTE_KEY = "DOMAIN_ID";
	public static final String MOVE_MANUAL_USERS_ATTRIBUTE_KEY = "MOVE_MANUAL_USERS";
	public static final String PUSH_DIRTY_POLICY_AFTER_IMPORT_KEY = "PUSH_DIRTY_POLICY";
	
	private DomainImportService domainImportService;
	
	{
		// An instance initializer runs before any constructor body, so every job instance starts
		// with this timeout unless a setter changes it later.
		setTransactionTimeoutSeconds(9999);
	}

	public DomainImportService getDomainImportService() {
		return domainImportService;
	}

	public void setDomainImportService(DomainImportService domainImportService) {
		this.domainImportService = domainImportService;
	}

	protected Object executeImpl() throws Exception {
		Map jobAttributes = getStorableJob().getAttributes();
		
		if (!jobAttributes.containsKey(DOMAIN_ID_ATTRIBUTE_KEY))
			throw new IllegalArgumentException("Domain ID not associated with job");
		// The value goes through toString first, so a stored Integer 42 and a stored String "42"
		// both give 42. A missing value throws IllegalArgumentException above, and a non-numeric
		// value throws NumberFormatException.
		int domainId = Integer.parseInt(jobAttributes.get(DOMAIN_ID_ATTRIBUTE_KEY).toString());
		
		boolean moveManualUsers = false;
		// Boolean.parseBoolean returns true only for "true" in any letter case. For example,
		// "TRUE" gives true, while "yes" or "1" give false, the same result as leaving the key
		// absent.
		if (jobAttributes.containsKey(MOVE_MANUAL_USERS_ATTRIBUTE_KEY))
			moveManualUsers = Boolean.parseBoolean(jobAttributes.get(MOVE_MANUAL_USERS_ATTRIBUTE_KEY).toString());
		
		boolean pushDirtyAfterImport = false;
		if (jobAttributes.containsKey(PUSH_DIRTY_POLICY_AFTER_IMPORT_KEY))
			pushDirtyAfterImport = Boolean.parseBoolean(jobAttributes.get(PUSH_DIRTY_POLICY_AFTER_IMPORT_KEY).toString());
		
		DomainImportStatus status = domainImportService.initiateImportSynchronous(domainId, moveManualUsers, pushDirtyAfterImport);
		
		// The stored error is rethrown so Quartz sees a failed execution instead of a result that
		// only looks successful.
		if (status.getState() == DomainImportState.ERROR)
			throw status.getError();
		
		return status.getAuditMessage();
	}
}
