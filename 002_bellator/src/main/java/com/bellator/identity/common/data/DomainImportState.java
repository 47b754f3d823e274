package com.bellator.identity.common.data;

import javax.xml.bind.annotation.XmlType;

/** State when importing Domain information.
 *
 */
@XmlType(name = "DomainImportStateType")
public enum DomainImportState {

    /** Initializing. */
    INITIALIZING,

    /** Processing Domain groups. */
    PROCESSING_DOMAIN_GROUPS,

    /** Processing Domain users. */
    PROCESSING_DOMAIN_USERS,

    /** Processing Domain machines. */
    PROCESSING_DOMAIN_MACHINES,

    /** Processing Domain machine groups. */
    PROCESSING_DOMAIN_MACHINE_GROUPS,

    /** Saving Domain information to the database. */
    SAVING_DOMAIN_MEMBER_INFORMATION,

    /** Removing deleted items from database. */
    REMOVING_DELETED_ITEMS,

    /** Complete state. */
    COMPLETE,

    /** Error state. */
    ERROR;
}
