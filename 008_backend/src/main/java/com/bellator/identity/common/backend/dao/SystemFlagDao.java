package com.bellator.identity.common.backend.dao;

import java.util.Properties;

import org.springframework.dao.DataAccessException;

public interface SystemFlagDao {
    /**
     * Stores the given Properties under the filename, for later reading by readFlag.
     */
    void createFlag(String filename, Properties contents) throws DataAccessException;

    /**
     * Retrieves a read-only <code>Properties</code> for the file designated by the provided
     * filename from the underlying data manager.
     * 
     * @param filename
     *            Filename of the file to be read.
     * @throws DataAccessException
     *             if there was an error during the file retrieval
     *             process, i.e. insufficient permissions.
     */
    Properties readFlag(String filename) throws DataAccessException;

    boolean flagExists(String filename) throws DataAccessException;

    /**
     * Takes a fully qualified pathname, while the other methods here take a filename.
     */
    void removeFlag(String fullyQualifiedPathname) throws DataAccessException;
}
