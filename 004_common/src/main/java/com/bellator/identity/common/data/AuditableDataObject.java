package com.bellator.identity.common.data;

import java.util.Date;

/**
 * Adds creation and update timestamps and an audit message to a versioned data object.
 */
public interface AuditableDataObject extends DataObject, VersionedObject {

    Date getCreationTime();

    Date getUpdateTime();

    void setCreationTime(Date creationTime);

    void setUpdateTime(Date updateTime);

    String getAuditMessage();

    /**
     * Indicates whether changes to this object should be logged.
     * This default implementation returns true.
     */
    default boolean doLogChanges() {
        return true;
    }
}
