package com.bellator.identity.common.backend.dao;

import org.springframework.dao.DataAccessException;

/**
 * Front end for reading diskspace statistics.
 */
public interface DiskspaceDao {

    /**
     * Gets the free diskspace for the given directory.
     * 
     * @return the free diskspace for the given directory.
     */
    long getFreeDiskSpace(String directory) throws DataAccessException;

    /**
     * Gets the total diskspace of the volume holding the given directory.
     * 
     * @return the total diskspace of the volume holding the given directory.
     */
    long getTotalDiskSpace(String directory) throws DataAccessException;

    /**
     * Gets the used diskspace for the given directory.
     * 
     * @return the used diskspace for the given directory.
     */
    long getUsedDiskSpace(String directory) throws DataAccessException;
}
