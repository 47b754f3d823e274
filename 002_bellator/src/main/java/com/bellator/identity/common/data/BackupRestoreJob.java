package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.BackupRestoreJobAdapter;

import java.io.Serializable;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Interface that describes a configuration that is used to schedule a backup or restore job.
 *
 * @see StorableJob
 * @see RemoteCopyable
 */
@XmlJavaTypeAdapter(BackupRestoreJobAdapter.class)
public interface BackupRestoreJob extends RemoteCopyable, StorableJob, Cloneable, Serializable {

    /**
     * Clones the job.
     * @return A clone of the job.
     */
    Object clone();

    /**
     * Gets whether the backup or restore should use local copies of the files or remote files.
     * @return Local copies of the files? True means they are local.
     */
    boolean isLocal();

    /**
     * Gets whether the job is a backup or restore.
     * @return True if it is a restore. False if it is a backup. 
     */
    boolean isRestore();

    /**
     * Sets whether the job is a backup or restore
     * @param restore True indicates a restore. False indicates a backup.
     */
    void setRestore(boolean restore);

    /**
     * Gets the local path backup or restore data is located locally.
     * @return Path to the data locally.
     */
    String getLocalPath();

    /**
     * Sets the local path for backup or restore.
     * @param localPath New path for the backup or restore.
     */
    void setLocalPath(String localPath);
}
