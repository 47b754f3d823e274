package com.bellator.identity.common.data;

import javax.xml.bind.annotation.XmlType;

/**
 * Status for a backup or restore process.
 */
@XmlType(name = "BackupRestoreStatusType")
public class BackupRestoreStatus extends AbstractAsynchronousStatus implements ScheduleableStatus, FileStatus {

    private String filename;

    /**
     * Create a new, empty status with no filename set.
     */
    public BackupRestoreStatus() {
        // The no-argument form passes a response code of 1 to the superclass. JAXB relies on this
        // constructor when unmarshalling.
        super(1);
    }

    /**
     * Create a new status with a given response code.
     *
     * @param responseCode response code for the status
     */
    public BackupRestoreStatus(int responseCode) {
        super(responseCode);
    }

    /**
     * Sets the filename of the backup or restore file.
     * @param filename
     * New basename of the file.
     */
    public void setFilename(final String filename) {
        // Per the javadoc this holds a basename. It may be null, which is its state after either
        // constructor.
        this.filename = filename;
    }

    /**
     * Returns the filename.
     * @return Filename.
     */
    public String getFilename() {
        return this.filename;
    }

}
