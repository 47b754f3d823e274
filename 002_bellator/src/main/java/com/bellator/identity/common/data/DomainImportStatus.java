package com.bellator.identity.common.data;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.ObjectUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlType;

import org.springframework.dao.PermissionDeniedDataAccessException;

/**
 * Domain import status
 */
@XmlType(name = "DomainImportStatusType")
public class DomainImportStatus extends AbstractAsynchronousDomainStatus {
	/**
	 * Message keys passed to Strings.getString in getAuditMessage. The failure format receives two
	 * values: the domain name and the error text. The success format receives the twenty-two
	 * values listed there, by position.
	 */
	private static final String IMPORT_FAILED_AUDIT_KEY = "DomainImportStatus.Import.Failed.Format";
	private static final String IMPORT_SUCCESS_AUDIT_KEY = "DomainImportStatus.Import.Success.Format";
	//
	// Current state of this import.
	private DomainImportState state = DomainImportState.INITIALIZING;
	//
	// List of groups deleted from this domain
	private Collection<String> deletedGroupNames = new ArrayList<String>();
	//
	// List of users deleted from this domain
	private Collection<String> deletedUserNames = new ArrayList<String>();
	//
	// List of machine groups deleted from this domain
	private Collection<String> deletedMachineGroupNames = new ArrayList<String>();
	//
	// List of machines deleted from this domain
	private Collection<String> deletedMachineNames = new ArrayList<String>();
	//
	// List of group names created during this import.
	private Collection<String> newGroupNames = new ArrayList<String>();
	//
	// List of user names created during this import.
	private Collection<String> newUserNames = new ArrayList<String>();
	//
	// List of machine group names created during this import.
	private Collection<String> newMachineGroupNames = new ArrayList<String>();
	//
	// List of machine names created during this import.
	private Collection<String> newMachineNames = new ArrayList<String>();
	//
	// List of groups that failed to import.
	private Collection<String> failedGroupNames = new ArrayList<String>();
	//
	// List of users that failed to import.
	private Collection<String> failedUserNames = new ArrayList<String>();
	//
	// List of machine groups that failed to import.
	private Collection<String> failedMachineGroupNames = new ArrayList<String>();
	//
	// List of machines that failed to import.
	private Collection<String> failedMachineNames = new ArrayList<String>();
	//
	// List of groups that have not changed since the last
	// import.
	private Collection<String> unchangedGroupNames = new ArrayList<String>();
	//
	// List of users that have not changed since the last
	// import.
	private Collection<String> unchangedUserNames = new ArrayList<String>();
	//
	// List of machine groups that have not changed since the last
	// import.
	private Collection<String> unchangedMachineGroupNames = new ArrayList<String>();
	//
	// List of machines that have not changed since the last
	// import.
	private Collection<String> unchangedMachineNames = new ArrayList<String>();
	//
	// List of user names updated during this import.
	private Collection<String> updatedUserNames = new ArrayList<String>();
	//
	// List of group names updated during this import.
	private Collection<String> updatedGroupNames = new ArrayList<String>();
	//
	// List of machine names updated during this import.
	private Collection<String> updatedMachineNames = new ArrayList<String>();
	//
	// List of machine group names updated during this import.
	private Collection<String> updatedMachineGroupNames = new ArrayList<String>();
	//
	// Imported error code
	private int errorCode;
	//
	// Number of groups processed from the directory
	private int groupsProcessedFromDirectory;
	//
	// Number of users processed from the directory
	private int usersProcessedFromDirectory;
	//
	// Number of machine groups processed from the directory
	private int machineGroupsProcessedFromDirectory;
	//
	// Number of machines processed from the directory
	private int machinesProcessedFromDirectory;
	//
	// Count of manual users moved during this import, if any.
	private int manualUsersMovedCount;
	//
	// Counts of users, groups, machines and machine groups deleted by this import.
	private int deletedUserCount;
	private int deletedGroupCount;
	private int deletedMachineCount;
	private int deletedMachineGroupCount;
	//
	// Policy update status.
	private Collection<PolicyUpdateStatus> policyUpdateStatus;
	/**
	 * Returns the errorCode.
	 * 
	 * @return int
	 */
	public int getErrorCode() {
		return errorCode;
	}
	/**
	 * Returns the groupsProcessedFromDirectory.
	 * 
	 * @return int
	 */
	public int getGroupsProcessedFromDirectory() {
		return groupsProcessedFromDirectory;
	}
	/**
	 * Returns the state.
	 * 
	 * @return DomainImportState
	 */
	public DomainImportState getState() {
		return state;
	}
	/**
	 * Returns the usersProcessedFromDirectory.
	 * 
	 * @return int
	 */
	public int getUsersProcessedFromDirectory() {
		return usersProcessedFromDirectory;
	}
	/**
	 * Sets the errorCode.
	 * 
	 * @param errorCode
	 *				The errorCode to set
	 */
	public void setErrorCode(int errorCode) {
		// Each change to the error code refreshes the last status update time. The state setter,
		// the user and group count setters and the manual move setter do the same.
		this.errorCode = errorCode;
		updateLastStatusUpdateTime();
	}
	/**
	 * Sets the groupsProcessedFromDirectory.
	 * 
	 * @param groupsProcessedFromDirectory
	 *				The groupsProcessedFromDirectory to set
	 */
	public void setGroupsProcessedFromDirectory(int groupsProcessedFromDirectory) {
		this.groupsProcessedFromDirectory = groupsProcessedFromDirectory;
		updateLastStatusUpdateTime();
	}
	/**
	 * Sets the state.
	 * 
	 * @param state
	 *				The state to set
	 */
	public void setState(DomainImportState state) {
		// Refreshes the last status update time after each state change.
		this.state = state;
		updateLastStatusUpdateTime();
	}
	/**
	 * Sets the usersProcessedFromDirectory.
	 * 
	 * @param usersProcessedFromDirectory
	 *				The usersProcessedFromDirectory to set
	 */
	public void setUsersProcessedFromDirectory(int usersProcessedFromDirectory) {
		this.usersProcessedFromDirectory = usersProcessedFromDirectory;
		updateLastStatusUpdateTime();
	}
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// ObjectUtil.toString builds the text by reflection. If that fails, the error is logged
		// and null is returned instead of an exception.
		String strValue = null;
		try {
			strValue = ObjectUtil.toString(this);
		} catch (InvocationTargetException e) {
			LoggingObject.createLog(this.getClass()).error("Error", e);
		} catch (IllegalAccessException e) {
			LoggingObject.createLog(this.getClass()).error("Error", e);
		}
		return strValue;
	}
	/**
	 * Returns the deletedGroupNames.
	 * 
	 * @return Collection<String>
	 */
	public Collection<String> getDeletedGroupNames() {
		// Like every collection getter here, this returns the held collection itself, not a copy.
		// Names added through it change this status and the counts in getAuditMessage.
		return deletedGroupNames;
	}
	/**
	 * Returns the deletedUserNames.
	 * 
	 * @return Collection<String>
	 */
	public Collection<String> getDeletedUserNames() {
		return deletedUserNames;
	}
	/**
	 * Returns the failedGroupNames.
	 * 
	 * @return Collection<String>
	 */
	public Collection<String> getFailedGroupNames() {
		return failedGroupNames;
	}
	/**
	 * Returns the failedUserNames.
	 * 
	 * @return Collection<String>
	 */
	public Collection<String> getFailedUserNames() {
		return failedUserNames;
	}
	/**
	 * Returns the newGroupNames.
	 * 
	 * @return Collection<String>
	 */
	public Collection<String> getNewGroupNames() {
		return newGroupNames;
	}
	/**
	 * Returns the newUserNames.
	 * 
	 * @return Collection<String>
	 */
	public Collection<String> getNewUserNames() {
		return newUserNames;
	}
	/**
	 * Returns the unchangedGroupNames.
	 * 
	 * @return Collection<String>
	 */
	public Collection<String> getUnchangedGroupNames() {
		return unchangedGroupNames;
	}
	/**
	 * Returns the unchangedUserNames.
	 * 
	 * @return Collection<String>
	 */
	public Collection<String> getUnchangedUserNames() {
		return unchangedUserNames;
	}
	/**
	 * Sets the deletedGroupNames.
	 * 
	 * @param deletedGroupNames
	 *				The deletedGroupNames to set
	 */
	public void setDeletedGroupNames(Collection<String> deletedGroupNames) {
		// Collection setters store the given reference and leave the last status update time
		// unchanged. A null new, updated or failed collection makes getAuditMessage throw for a
		// non-error import, because it calls size() on each of those; deletions are counted.
		this.deletedGroupNames = deletedGroupNames;
	}
	/**
	 * Sets the deletedUserNames.
	 * 
	 * @param deletedUserNames
	 *				The deletedUserNames to set
	 */
	public void setDeletedUserNames(Collection<String> deletedUserNames) {
		this.deletedUserNames = deletedUserNames;
	}
	/**
	 * Sets the failedGroupNames.
	 * 
	 * @param failedGroupNames
	 *				The failedGroupNames to set
	 */
	public void setFailedGroupNames(Collection<String> failedGroupNames) {
		this.failedGroupNames = failedGroupNames;
	}
	/**
	 * Sets the failedUserNames.
	 * 
	 * @param failedUserNames
	 *				The failedUserNames to set
	 */
	public void setFailedUserNames(Collection<String> failedUserNames) {
		this.failedUserNames = failedUserNames;
	}
	/**
	 * Sets the newGroupNames.
	 * 
	 * @param newGroupNames
	 *				The newGroupNames to set
	 */
	public void setNewGroupNames(Collection<String> newGroupNames) {
		this.newGroupNames = newGroupNames;
	}
	/**
	 * Sets the newUserNames.
	 * 
	 * @param newUserNames
	 *				The newUserNames to set
	 */
	public void setNewUserNames(Collection<String> newUserNames) {
		this.newUserNames = newUserNames;
	}
	/**
	 * Sets the unchangedGroupNames.
	 * 
	 * @param unchangedGroupNames
	 *				The unchangedGroupNames to set
	 */
	public void setUnchangedGroupNames(Collection<String> unchangedGroupNames) {
		this.unchangedGroupNames = unchangedGroupNames;
	}
	/**
	 * Sets the unchangedUserNames.
	 * 
	 * @param unchangedUserNames
	 *				The unchangedUserNames to set
	 */
	public void setUnchangedUserNames(Collection<String> unchangedUserNames) {
		this.unchangedUserNames = unchangedUserNames;
	}
	/**
	 * Returns the updatedGroupNames.
	 * 
	 * @return Collection<String>
	 */
	public Collection<String> getUpdatedGroupNames() {
		return updatedGroupNames;
	}
	/**
	 * Returns the updatedUserNames.
	 * 
	 * @return Collection<String>
	 */
	public Collection<String> getUpdatedUserNames() {
		return updatedUserNames;
	}
	/**
	 * Sets the updatedGroupNames.
	 * 
	 * @param updatedGroupNames
	 *				The updatedGroupNames to set
	 */
	public void setUpdatedGroupNames(Collection<String> updatedGroupNames) {
		this.updatedGroupNames = updatedGroupNames;
	}
	/**
	 * Sets the updatedUserNames.
	 * 
	 * @param updatedUserNames
	 *				The updatedUserNames to set
	 */
	public void setUpdatedUserNames(Collection<String> updatedUserNames) {
		this.updatedUserNames = updatedUserNames;
	}
	/**
	 * Returns the manualUsersMovedCount.
	 * @return int
	 */
	public int getManualUsersMovedCount() {
		return manualUsersMovedCount;
	}
	/**
	 * Sets the manualUsersMovedCount.
	 * 
	 * @param manualUsersMovedCount The manualUsersMovedCount to set
	 */
	public void setManualUsersMovedCount(int manualUsersMovedCount) {
		this.manualUsersMovedCount = manualUsersMovedCount;
		updateLastStatusUpdateTime();
	}
	/**
	 * Returns the policyUpdateStatus.
	 * @return Collection<PolicyUpdateStatus>
	 */
	public Collection<PolicyUpdateStatus> getPolicyUpdateStatus() {
		// Null until setPolicyUpdateStatus is called, unlike the name collections, which start
		// empty.
		return policyUpdateStatus;
	}
	/**
	 * Sets the policyUpdateStatus.
	 * @param policyUpdateStatus The policyUpdateStatus to set
	 */
	public void setPolicyUpdateStatus(Collection<PolicyUpdateStatus> policyUpdateStatus) {
		this.policyUpdateStatus = policyUpdateStatus;
	}
	/**
	 * Returns the deletedMachineGroupNames.
	 * @return Collection<String>
	 */
	public Collection<String> getDeletedMachineGroupNames() {
		return deletedMachineGroupNames;
	}
	/**
	 * Returns the deletedMachineNames.
	 * @return Collection<String>
	 */
	public Collection<String> getDeletedMachineNames() {
		return deletedMachineNames;
	}
	/**
	 * Sets the deletedMachineGroupNames.
	 * @param deletedMachineGroupNames The deletedMachineGroupNames to set
	 */
	public void setDeletedMachineGroupNames(Collection<String> deletedMachineGroupNames) {
		this.deletedMachineGroupNames = deletedMachineGroupNames;
	}
	/**
	 * Sets the deletedMachineNames.
	 * @param deletedMachineNames The deletedMachineNames to set
	 */
	public void setDeletedMachineNames(Collection<String> deletedMachineNames) {
		this.deletedMachineNames = deletedMachineNames;
	}
	/**
	 * Returns the newMachineGroupNames.
	 * @return Collection<String>
	 */
	public Collection<String> getNewMachineGroupNames() {
		return newMachineGroupNames;
	}
	/**
	 * Returns the newMachineNames.
	 * @return Collection<String>
	 */
	public Collection<String> getNewMachineNames() {
		return newMachineNames;
	}
	/**
	 * Sets the newMachineGroupNames.
	 * @param newMachineGroupNames The newMachineGroupNames to set
	 */
	public void setNewMachineGroupNames(Collection<String> newMachineGroupNames) {
		this.newMachineGroupNames = newMachineGroupNames;
	}
	/**
	 * Sets the newMachineNames.
	 * @param newMachineNames The newMachineNames to set
	 */
	public void setNewMachineNames(Collection<String> newMachineNames) {
		this.newMachineNames = newMachineNames;
	}
	/**
	 * Returns the failedMachineGroupNames.
	 * @return Collection<String>
	 */
	public Collection<String> getFailedMachineGroupNames() {
		return failedMachineGroupNames;
	}
	/**
	 * Returns the failedMachineNames.
	 * @return Collection<String>
	 */
	public Collection<String> getFailedMachineNames() {
		return failedMachineNames;
	}
	/**
	 * Sets the failedMachineGroupNames.
	 * @param failedMachineGroupNames The failedMachineGroupNames to set
	 */
	public void setFailedMachineGroupNames(Collection<String> failedMachineGroupNames) {
		this.failedMachineGroupNames = failedMachineGroupNames;
	}
	/**
	 * Sets the failedMachineNames.
	 * @param failedMachineNames The failedMachineNames to set
	 */
	public void setFailedMachineNames(Collection<String> failedMachineNames) {
		this.failedMachineNames = failedMachineNames;
	}
	/**
	 * Returns the unchangedMachineGroupNames.
	 * @return Collection<String>
	 */
	public Collection<String> getUnchangedMachineGroupNames() {
		return unchangedMachineGroupNames;
	}
	/**
	 * Returns the unchangedMachineNames.
	 * @return Collection<String>
	 */
	public Collection<String> getUnchangedMachineNames() {
		return unchangedMachineNames;
	}
	/**
	 * Sets the unchangedMachineGroupNames.
	 * @param unchangedMachineGroupNames The unchangedMachineGroupNames to set
	 */
	public void setUnchangedMachineGroupNames(Collection<String> unchangedMachineGroupNames) {
		this.unchangedMachineGroupNames = unchangedMachineGroupNames;
	}
	/**
	 * Sets the unchangedMachineNames.
	 * @param unchangedMachineNames The unchangedMachineNames to set
	 */
	public void setUnchangedMachineNames(Collection<String> unchangedMachineNames) {
		this.unchangedMachineNames = unchangedMachineNames;
	}
	/**
	 * Returns the updatedMachineNames.
	 * @return Collection<String>
	 */
	public Collection<String> getUpdatedMachineNames() {
		return updatedMachineNames;
	}
	/**
	 * Sets the updatedMachineNames.
	 * @param updatedMachineNames The updatedMachineNames to set
	 */
	public void setUpdatedMachineNames(Collection<String> updatedMachineNames) {
		this.updatedMachineNames = updatedMachineNames;
	}
	/**
	 * Returns the updatedMachineGroupNames.
	 * @return Collection<String>
	 */
	public Collection<String> getUpdatedMachineGroupNames() {
		return updatedMachineGroupNames;
	}
	/**
	 * Sets the updatedMachineGroupNames.
	 * @param updatedMachineGroupNames The updatedMachineGroupNames to set
	 */
	public void setUpdatedMachineGroupNames(Collection<String> updatedMachineGroupNames) {
		this.updatedMachineGroupNames = updatedMachineGroupNames;
	}
	/**
	 * Returns the machineGroupsProcessedFromDirectory.
	 * @return int
	 */
	public int getMachineGroupsProcessedFromDirectory() {
		return machineGroupsProcessedFromDirectory;
	}
	/**
	 * Sets the machineGroupsProcessedFromDirectory.
	 * @param machineGroupsProcessedFromDirectory The machineGroupsProcessedFromDirectory to set
	 */
	public void setMachineGroupsProcessedFromDirectory(int machineGroupsProcessedFromDirectory) {
		// Unlike the user and group counts, the machine and machine group counts do not refresh
		// the last status update time.
		this.machineGroupsProcessedFromDirectory = machineGroupsProcessedFromDirectory;
	}
	/**
	 * Returns the machinesProcessedFromDirectory.
	 * @return int
	 */
	public int getMachinesProcessedFromDirectory() {
		return machinesProcessedFromDirectory;
	}
	/**
	 * Sets the machinesProcessedFromDirectory.
	 * @param machinesProcessedFromDirectory The machinesProcessedFromDirectory to set
	 */
	public void setMachinesProcessedFromDirectory(int machinesProcessedFromDirectory) {
		this.machinesProcessedFromDirectory = machinesProcessedFromDirectory;
	}
	/**
	 * Returns the deletedUserCount.
	 * @return int
	 */
	public int getDeletedUserCount() {
		return deletedUserCount;
	}
	/**
	 * Sets the deletedUserCount.
	 * @param deletedUserCount The deletedUserCount to set
	 */
	public void setDeletedUserCount(int deletedUserCount) {
		this.deletedUserCount = deletedUserCount;
	}
	/**
	 * Returns the deletedGroupCount.
	 * @return int
	 */
	public int getDeletedGroupCount() {
		return deletedGroupCount;
	}
	/**
	 * Sets the deletedGroupCount.
	 * @param deletedGroupCount The deletedGroupCount to set
	 */
	public void setDeletedGroupCount(int deletedGroupCount) {
		this.deletedGroupCount = deletedGroupCount;
	}
	/**
	 * Returns the deletedMachineCount.
	 * @return int
	 */
	public int getDeletedMachineCount() {
		return deletedMachineCount;
	}
	/**
	 * Sets the deletedMachineCount.
	 * @param deletedMachineCount The deletedMachineCount to set
	 */
	public void setDeletedMachineCount(int deletedMachineCount) {
		this.deletedMachineCount = deletedMachineCount;
	}
	/**
	 * Returns the deletedMachineGroupCount.
	 * @return int
	 */
	public int getDeletedMachineGroupCount() {
		return deletedMachineGroupCount;
	}
	/**
	 * Sets the deletedMachineGroupCount.
	 * @param deletedMachineGroupCount The deletedMachineGroupCount to set
	 */
	public void setDeletedMachineGroupCount(int deletedMachineGroupCount) {
		this.deletedMachineGroupCount = deletedMachineGroupCount;
	}
	/**
	 * Builds the audit message for this import, using the failure format
	 * when the import ended in error and the success format otherwise.
	 * 
	 * @return the formatted audit message
	 */
	public String getAuditMessage() {
		// Any state other than ERROR, INITIALIZING included, uses the success format.
		String key = IMPORT_SUCCESS_AUDIT_KEY;
		Object[] values = null;
		if(getState()==DomainImportState.ERROR) {
			key = IMPORT_FAILED_AUDIT_KEY;
			// getError() must be non-null in the ERROR state, because a null error reaches
			// e.getLocalizedMessage() and throws.
			values = new Object[] { domain.getName(),
					getAuditErrorMessage(getError()) };
		}
		else {
			// The success format fixes this order. Users come first, then groups, machines and
			// machine groups, each giving processed, new, updated, failed and deleted counts. The
			// machine import flag goes just before the machine counts. Unchanged names and the
			// manual move count are not reported. Example: 10 users processed, with 3 new, 2
			// updated, 1 failed and 0 deleted, fill positions 1 to 5 with 10, 3, 2, 1, 0.
			values = new Object[] { domain.getName(),
					getUsersProcessedFromDirectory(), 
					getNewUserNames().size(), 
					getUpdatedUserNames().size(),
					getFailedUserNames().size(),
					getDeletedUserCount(),
					getGroupsProcessedFromDirectory(),
					getNewGroupNames().size(),
					getUpdatedGroupNames().size(),
					getFailedGroupNames().size(),
					getDeletedGroupCount(),
					domain.isMachineImportEnabled(),
					getMachinesProcessedFromDirectory(), 
					getNewMachineNames().size(), 
					getUpdatedMachineNames().size(),
					getFailedMachineNames().size(),
					getDeletedMachineCount(),
					getMachineGroupsProcessedFromDirectory(),
					getNewMachineGroupNames().size(),
					getUpdatedMachineGroupNames().size(),
					getFailedMachineGroupNames().size(),
					getDeletedMachineGroupCount() 
			};
		}
		// The values fill the chosen format by position, so reordering the array changes the
		// message.
		return Strings.getString(key, values);
	}
	/**
	 * Returns the error text for the audit message.
	 * 
	 * @param e the import error
	 * @return a fixed text for authentication failures, otherwise the error's localized message
	 */
	private String getAuditErrorMessage(Exception e) {
		// A permission denial anywhere in the cause chain gets the fixed credential text instead
		// of the exception's message. Other errors use their localized message, which may be null.
		return isAuthException(e) ? "Authentication failed.  Check administrator name and password." : e.getLocalizedMessage();
	}
	/**
	 * Returns true if the error or any of its causes is a permission denied error.
	 * 
	 * @param e the error to check
	 * @return true for authentication failures
	 */
	private boolean isAuthException(Exception e) {
		boolean authException = false;
		// Walks e and each cause until getCause() returns null, so a null e gives false. The first
		// PermissionDeniedDataAccessException found, at any depth, ends the walk.
		for(Throwable th=e;th!=null;th=th.getCause()) {
			if(th instanceof PermissionDeniedDataAccessException) {
				authException = true;
				break;
			}
		}
		return authException;
	}
}
