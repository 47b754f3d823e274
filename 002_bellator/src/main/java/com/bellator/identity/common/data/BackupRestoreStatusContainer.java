/*
 * Wraps a list of BackupRestoreStatus objects for XML or JSON binding, as a
 * "backupRestoreStatuses" element with one "backupRestoreStatus" child per entry. The constructor
 * goes through the setter, and the list is held by reference, so later changes to the caller's
 * list appear in the output.
 */
package com.bellator.identity.common.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Container of backup/restore statuses.  Intended for mapping to JSON/XML.
 */
@XmlType(name = "BackupRestoreStatusListType")
public class BackupRestoreStatusContainer {

    private List<BackupRestoreStatus> backupRestoreStatuses;

    public BackupRestoreStatusContainer() {
    }
    
    public BackupRestoreStatusContainer(List<BackupRestoreStatus> backupRestoreStatuses) {
        this.setBackupRestoreStatuses(backupRestoreStatuses);
    }

    public void setBackupRestoreStatuses(List<BackupRestoreStatus> backupRestoreStatuses) {
        this.backupRestoreStatuses = backupRestoreStatuses;
    }

    @XmlElementWrapper(name = "backupRestoreStatuses")
    @XmlElement(name = "backupRestoreStatus")
    public List<BackupRestoreStatus> getBackupRestoreStatuses() {
        return backupRestoreStatuses;
    }
}
