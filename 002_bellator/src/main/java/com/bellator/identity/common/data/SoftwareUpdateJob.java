package com.bellator.identity.common.data;

import java.io.File;
import java.io.Serializable;

/**
 * This is the interface definition for a SoftwareUpdateJob object.
 */
public interface SoftwareUpdateJob extends Job, Cloneable, Serializable {

// Interface Methods

    public Object clone();

    /**
     * Also a Job; clone() is redeclared public so callers can copy without reaching Object's
     * protected clone.
     */
    public SoftwareUpdateDescriptor getDescriptor();

    public File getUpdateFile();
}
