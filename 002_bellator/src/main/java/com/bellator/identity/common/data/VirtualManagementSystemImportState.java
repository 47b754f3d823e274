package com.bellator.identity.common.data;

import javax.xml.bind.annotation.XmlType;

/**
 * Represents the status of the import process. 
 *
 */
@XmlType(name="VirtualManagementSystemImportStateType")
public enum VirtualManagementSystemImportState {

	/**
	 * Indicates that the import process is starting.
	 */
	INITIALIZING,
	
	/**
	 * Indicates that the processor is reading objects currently updated, added, and deleted to or from the VMS.
	 */
	READING_OBJECTS,
	
	/**
	 * Indicates that the processor is saving new and updated objects to the database.
	 */
	SAVING_OBJECTS,
	
	/**
	 * Indicates that the processor is removing, logically, items from the database that have been removed from the VMS.
	 */
	REMOVING_DELETED_ITEMS,
	
	/**
	 * Indicates that the processor has complete its import process.  Read any returned exceptions from the management
	 * system to determine if the process completed successfully.
	 */
	COMPLETE,
	
	/**
	 * Indicates that the processor has encountered an exception and completed its import process.  Read the errors in this
	 * status object to determine the exceptions' cause.
	 */
	ERROR,
}
