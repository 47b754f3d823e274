/*
 * Reports disk figures in bytes from java.io.File for the partition named by the given path; used
 * space is total minus usable space, so space unavailable to the JVM counts as used.
 */
package com.bellator.identity.common.backend.dao.impl.java16;

import com.bellator.identity.common.backend.dao.DiskspaceDao;

import java.io.File;

import org.springframework.dao.DataAccessException;

public class Java16DiskspaceDao implements DiskspaceDao {

    @Override
    public long getFreeDiskSpace(String diskDescription) throws DataAccessException {
        return new File(diskDescription).getUsableSpace();
    }

    @Override
    public long getTotalDiskSpace(String diskDescription) throws DataAccessException {
        return new File(diskDescription).getTotalSpace();
    }

    @Override
    public long getUsedDiskSpace(String diskDescription) throws DataAccessException {
        return getTotalDiskSpace(diskDescription) - getFreeDiskSpace(diskDescription);
    }
}
