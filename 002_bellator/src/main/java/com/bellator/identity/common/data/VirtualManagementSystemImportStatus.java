/*
 * Tracks one import run from a virtualization management system: the current phase, counts of
 * items read from it, and name lists grouped by outcome for groups, nodes, datastores and hosts.
 * The importer fills these through the setters or by adding to the lists the getters return, and
 * many setters also refresh the inherited last-update time so a caller polling the status can see
 * progress. When the run ends, getAuditMessage reads the state, the counts and the list sizes to
 * build one localized audit line, picking a failure or success format by state.
 */
package com.bellator.identity.common.data;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.ObjectUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlType;

import org.springframework.dao.PermissionDeniedDataAccessException;

/**
 * Reports the status of a Virtualization Management System import run.
 * 
 */
@XmlType(name="VirtualManagementSystemImportStatusType")
public class VirtualManagementSystemImportStatus extends AbstractAsynchronousStatus {

	/**
	 * Resource keys looked up through Strings.getString. The failure format gets two values and
	 * the success format gets twenty-one, in the order getAuditMessage builds them, so any
	 * placeholder in the resource text must keep that order.
	 */
	private static final String IMPORT_FAILED_AUDIT_KEY = "VirtualManagementSystemImportStatus.Import.Failed.Format";
	private static final String IMPORT_SUCCESS_AUDIT_KEY = "VirtualManagementSystemImportStatus.Import.Success.Format";

	private VirtualManagementSystem virtualManagementSystem = null;
	private int virtualManagementSystemId;
	/**
	 * Starts at INITIALIZING, so a status read before any setState call reports the first phase
	 * rather than null.
	 */
	private VirtualManagementSystemImportState state = VirtualManagementSystemImportState.INITIALIZING;
	/**
	 * Each name list starts as an empty mutable list. The importer can add names straight through
	 * the getters, and getAuditMessage can call size() on each without a null check unless a
	 * setter replaced the list with null.
	 */
	private Collection<String> deletedGroupNames		= new ArrayList<String>();
	private Collection<String> deletedNodeNames		= new ArrayList<String>();
	private Collection<String> newGroupNames			= new ArrayList<String>();
	private Collection<String> newNodeNames			= new ArrayList<String>();
	private Collection<String> failedGroupNames		= new ArrayList<String>();
	private Collection<String> failedNodeNames			= new ArrayList<String>();
	private Collection<String> unchangedGroupNames	= new ArrayList<String>();
	private Collection<String> unchangedNodeNames		= new ArrayList<String>();
	private Collection<String> updatedNodeNames		= new ArrayList<String>();
	private Collection<String> updatedGroupNames		= new ArrayList<String>();
	private Collection<String> newDatastoreNames 		= new ArrayList<String>();
	private Collection<String> updatedDatastoreNames 	= new ArrayList<String>();
	private Collection<String> deletedDatastoreNames 	= new ArrayList<String>();
	private Collection<String> failedDatastoreNames 	= new ArrayList<String>();
	private Collection<String> newHostNames 			= new ArrayList<String>();
	private Collection<String> updatedHostNames 		= new ArrayList<String>();
	private Collection<String> deletedHostNames 		= new ArrayList<String>();
	private Collection<String> failedHostNames 			= new ArrayList<String>();
	private Collection<String> unchangedHostNames 		= new ArrayList<String>();
	private int errorCode;
	/**
	 * These totals are set directly and are never computed from the list sizes, so a processed
	 * count can differ from the number of names recorded below it.
	 */
	private int groupsProcessedFromVms;
	private int nodesProcessedFromVms;
	private int datastoresProcessedFromVms;
	private int hostsProcessedFromVms;
	/**
	 * Has no initializer, so getPolicyUpdateStatus returns null until setPolicyUpdateStatus is
	 * called.
	 */
	private Collection<PolicyUpdateStatus> policyUpdateStatus;
	
	public Collection<String> getFailedDatastoreNames() {
		return failedDatastoreNames;
	}

	public void setFailedDatastoreNames(Collection<String> failedDatastoreNames) {
		// The datastore list setters only store the reference; unlike the group and node list
		// setters, they leave the last-update time as it was.
		this.failedDatastoreNames = failedDatastoreNames;
	}

	public Collection<String> getNewDatastoreNames() {
		return newDatastoreNames;
	}

	public void setNewDatastoreNames(Collection<String> newDatastoreNames) {
		this.newDatastoreNames = newDatastoreNames;
	}

	public Collection<String> getUpdatedDatastoreNames() {
		return updatedDatastoreNames;
	}

	public void setUpdatedDatastoreNames(Collection<String> updatedDatastoreNames) {
		this.updatedDatastoreNames = updatedDatastoreNames;
	}

	public Collection<String> getDeletedDatastoreNames() {
		return deletedDatastoreNames;
	}

	public void setDeletedDatastoreNames(Collection<String> deletedDatastoreNames) {
		this.deletedDatastoreNames = deletedDatastoreNames;
	}

	public int getErrorCode() {
		return errorCode;
	}
	
	public int getVirtualManagementSystemId() {
		return virtualManagementSystemId;
	}
	
	public void setVirtualManagementSystemId(int virtualManagementSystemId) {
		this.virtualManagementSystemId = virtualManagementSystemId;
		
		// updateLastStatusUpdateTime is inherited; calling it after each change marks the status
		// as freshly updated for whoever polls it.
		updateLastStatusUpdateTime();
	}

	public int getGroupsProcessedFromVirtualManagementSystem() {
		return groupsProcessedFromVms;
	}
	
	public VirtualManagementSystemImportState getState() {
		return state;
	}
	
	public int getNodesProcessedFromVirtualManagementSystem() {
		return nodesProcessedFromVms;
	}
	
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
		
		updateLastStatusUpdateTime();
	}
	
	public void setGroupsProcessedFromVirtualManagementSystem(int groupsProcessedFromVirtualManagementSystem) {
		this.groupsProcessedFromVms = groupsProcessedFromVirtualManagementSystem;
		
		updateLastStatusUpdateTime();
	}

	/**
	 * Unlike the datastore list setters, this counter setter does refresh the last-update time.
	 */
	public void setDatastoresProcessedFromVirtualManagementSystem(int dsCount) {
		this.datastoresProcessedFromVms = dsCount;
		
		updateLastStatusUpdateTime();
	}
	
	public int getDatastoresProcessedFromVirtualManagementSystem() {
		return datastoresProcessedFromVms;
	}
	
	public void setState(VirtualManagementSystemImportState state) {
		this.state = state;
		
		updateLastStatusUpdateTime();
	}
	
	public void setNodesProcessedFromVirtualManagementSystem(int nodesProcessedFromVirtualManagementSystem) {
		this.nodesProcessedFromVms = nodesProcessedFromVirtualManagementSystem;
		
		updateLastStatusUpdateTime();
	}
	
	/**
	 * Renders the fields through reflection in ObjectUtil.toString. If reflection throws, the
	 * error is logged and null is returned, so callers that print this object may get null.
	 */
	@Override
	public String toString() {
		String strValue = null;
		
		try {
			strValue = ObjectUtil.toString(this);
		} catch (InvocationTargetException e) {
			LoggingObject.createLog(getClass()).error("Error", e);
		} catch (IllegalAccessException e) {
			LoggingObject.createLog(getClass()).error("Error", e);
		}
		
		return strValue;
	}

	public Collection<String> getDeletedGroupNames() {
		return deletedGroupNames;
	}

	public void setDeletedGroupNames(Collection<String> deletedGroupNames) {
		this.deletedGroupNames = deletedGroupNames;
		
		updateLastStatusUpdateTime();
	}

	public Collection<String> getDeletedNodeNames() {
		return deletedNodeNames;
	}

	public void setDeletedNodeNames(Collection<String> deletedNodeNames) {
		this.deletedNodeNames = deletedNodeNames;
		
		updateLastStatusUpdateTime();
	}

	public Collection<String> getFailedGroupNames() {
		return failedGroupNames;
	}

	public void setFailedGroupNames(Collection<String> failedGroupNames) {
		this.failedGroupNames = failedGroupNames;
		
		updateLastStatusUpdateTime();
	}

	public Collection<String> getFailedNodeNames() {
		return failedNodeNames;
	}

	public void setFailedNodeNames(Collection<String> failedNodeNames) {
		this.failedNodeNames = failedNodeNames;
		
		updateLastStatusUpdateTime();
	}

	public Collection<String> getNewGroupNames() {
		return newGroupNames;
	}

	public void setNewGroupNames(Collection<String> newGroupNames) {
		this.newGroupNames = newGroupNames;
		
		updateLastStatusUpdateTime();
	}

	public Collection<String> getNewNodeNames() {
		return newNodeNames;
	}

	public void setNewNodeNames(Collection<String> newNodeNames) {
		this.newNodeNames = newNodeNames;
		
		updateLastStatusUpdateTime();
	}

	public Collection<String> getUnchangedGroupNames() {
		return unchangedGroupNames;
	}

	public void setUnchangedGroupNames(Collection<String> unchangedGroupNames) {
		this.unchangedGroupNames = unchangedGroupNames;
		
		updateLastStatusUpdateTime();
	}

	public Collection<String> getUnchangedNodeNames() {
		return unchangedNodeNames;
	}

	public void setUnchangedNodeNames(Collection<String> unchangedNodeNames) {
		this.unchangedNodeNames = unchangedNodeNames;
		
		updateLastStatusUpdateTime();
	}

	public Collection<String> getUpdatedGroupNames() {
		return updatedGroupNames;
	}

	public void setUpdatedGroupNames(Collection<String> updatedGroupNames) {
		this.updatedGroupNames = updatedGroupNames;
		
		updateLastStatusUpdateTime();
	}

	public Collection<String> getUpdatedNodeNames() {
		return updatedNodeNames;
	}

	public void setUpdatedNodeNames(Collection<String> updatedNodeNames) {
		this.updatedNodeNames = updatedNodeNames;
		
		updateLastStatusUpdateTime();
	}

	/**
	 * Returns a collection of {@link PolicyUpdateStatus} instances, if available.
	 * 
	 * @return a collection of {@link PolicyUpdateStatus} instances, if available.
	 */
	public Collection<PolicyUpdateStatus> getPolicyUpdateStatus() {
		return policyUpdateStatus;
	}

	/**
	 * Sets the policy update status.
	 * 
	 * @param policyUpdateStatus the policy update status.
	 */
	public void setPolicyUpdateStatus(Collection<PolicyUpdateStatus> policyUpdateStatus) {
		this.policyUpdateStatus = policyUpdateStatus;
		
		updateLastStatusUpdateTime();
	}

	public String getAuditMessage() {
		String key = IMPORT_SUCCESS_AUDIT_KEY;
		Object[] values = null;
		
		// Only ERROR selects the failure format. Every other state, including phases before
		// COMPLETE, produces the success format with whatever counts exist at that moment.
		if (getState() == VirtualManagementSystemImportState.ERROR) {
			key = IMPORT_FAILED_AUDIT_KEY;
			// Uses the attached system's name when one is set and otherwise falls back to the
			// numeric id, so the message still names the system. The second value is the error
			// text from getAuditErrorMessage.
			values = new Object[] { getVirtualManagementSystem() != null ? getVirtualManagementSystem().getName() : getVirtualManagementSystemId(),
										getAuditErrorMessage(getError()) };
		} else {
			// Each entity block is its processed count followed by the sizes of its new, updated,
			// failed and deleted lists; the unchanged lists are not reported. For example, 10
			// nodes read with 2 new and 1 failed gives 10, 2, 0, 1, 0 for the node block.
			values = new Object[] { getVirtualManagementSystem() != null ? getVirtualManagementSystem().getName() : getVirtualManagementSystemId(), 
										getNodesProcessedFromVirtualManagementSystem(), 
										getNewNodeNames().size(), 
										getUpdatedNodeNames().size(), 
										getFailedNodeNames().size(), 
										getDeletedNodeNames().size(), 
										getGroupsProcessedFromVirtualManagementSystem(),
										getNewGroupNames().size(), 
										getUpdatedGroupNames().size(), 
										getFailedGroupNames().size(), 
										getDeletedGroupNames().size(),
										getDatastoresProcessedFromVirtualManagementSystem(),
										getNewDatastoreNames().size(), 
										getUpdatedDatastoreNames().size(), 
										getFailedDatastoreNames().size(), 
										getDeletedDatastoreNames().size(),
										getHostsProcessedFromVirtualManagementSystem(),
										getNewHostNames().size(), 
										getUpdatedHostNames().size(), 
										getFailedHostNames().size(), 
										getDeletedHostNames().size() };
		}
		
		return Strings.getString(key, values);
	}

	private String getAuditErrorMessage(Exception e) {
		// An authentication failure becomes a fixed hint about the administrator name and
		// password. Any other error shows the exception's own localized message.
		return isAuthException(e) ? "Authentication failed.  Check administrator name and password." : e.getLocalizedMessage();
	}

	private boolean isAuthException(Exception e) {
		boolean authException = false;

		// Walks the cause chain from e until getCause returns null and stops at the first
		// PermissionDeniedDataAccessException. A RuntimeException wrapping such an exception
		// therefore counts as an authentication failure.
		for (Throwable th = e; th != null; th = th.getCause()) {
			if (th instanceof PermissionDeniedDataAccessException) {
				authException = true;
				break;
			}
		}
		
		// The text fallback checks only the outer exception's message, not its causes. A message
		// such as "Invalid user name or password" would match.
		if (!authException) {
			authException = e.getMessage() != null && e.getMessage().contains("user name or password");
		}
	
		return authException;
	}

	public VirtualManagementSystem getVirtualManagementSystem() {
		return virtualManagementSystem;
	}
	
	/**
	 * Once this is set, getAuditMessage names the system by its name instead of by its id.
	 */
	public void setVirtualManagementSystem(VirtualManagementSystem virtualManagementSystem) {
		this.virtualManagementSystem = virtualManagementSystem;
		
		updateLastStatusUpdateTime();
	}

	public Collection<String> getNewHostNames() {
		return newHostNames;
	}

	public void setNewHostNames(Collection<String> newHostNames) {
		// Like the datastore list setters, the host list setters only store the reference and
		// leave the last-update time unchanged.
		this.newHostNames = newHostNames;
	}

	public Collection<String> getUpdatedHostNames() {
		return updatedHostNames;
	}

	public void setUpdatedHostNames(Collection<String> updatedHostNames) {
		this.updatedHostNames = updatedHostNames;
	}

	public Collection<String> getDeletedHostNames() {
		return deletedHostNames;
	}

	public void setDeletedHostNames(Collection<String> deletedHostNames) {
		this.deletedHostNames = deletedHostNames;
	}

	public Collection<String> getFailedHostNames() {
		return failedHostNames;
	}

	public void setFailedHostNames(Collection<String> failedHostNames) {
		this.failedHostNames = failedHostNames;
	}

	public Collection<String> getUnchangedHostNames() {
		return unchangedHostNames;
	}

	public void setUnchangedHostNames(Collection<String> unchangedHostNames) {
		this.unchangedHostNames = unchangedHostNames;
	}

	public int getHostsProcessedFromVirtualManagementSystem() {
		return hostsProcessedFromVms;
	}
	
	public void setHostsProcessedFromVirtualManagementSystem(int hostsProcessedFromVirtualManagementSystem) {
		// Unlike the node, group and datastore counters, this host counter setter does not refresh
		// the last-update time.
		this.hostsProcessedFromVms = hostsProcessedFromVirtualManagementSystem;
	}
	
}
