/*
 * Stores flags as Properties files at caller-named paths, using java.io.File directly on each
 * path. createFlag writes a new file and refuses one that already exists, readFlag loads one back,
 * flagExists tests for it and removeFlag deletes it if present. Every method first rejects a
 * filename that StringUtil.defined does not accept, and IOExceptions from file access are wrapped
 * in InvalidDataAccessResourceUsageException.
 */
package com.bellator.identity.common.backend.dao.impl;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.backend.dao.SystemFlagDao;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.InvalidDataAccessResourceUsageException;

/**
 * This class defines an implementation of the SystemFlagDao interface which
 * persists and retrieves information in Properties file format using a
 * specified filesystem.
 */
public final class FileSystemFlagDaoImpl extends LoggingObject implements SystemFlagDao {

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.backend.dao.SystemFlagDao#createFlag(java.lang.String, java.util.Properties)
	 */
	@Override
	public void createFlag(String flagFilename, Properties properties) throws DataAccessException {
		if (StringUtil.defined(flagFilename) == false) {
			throw new DataAccessResourceFailureException("Flag filename not specified",
																new IllegalArgumentException("flagFilename"));
		}

		// This check runs after the filename check, so a call missing both reports the filename;
		// its cause is a NullPointerException rather than an IllegalArgumentException.
		if (properties == null) {
			throw new DataAccessResourceFailureException("Flag properties not specified",
																new NullPointerException("properties"));
		}

		File flagFile = new File(flagFilename);
		try {
			if (flagFile.exists() == false) {
				if (isTraceEnabled()) trace("Creating flag file with name: " + flagFile.getAbsolutePath());
				// The empty file is created first and then written; try-with-resources closes the
				// stream even if store fails, and that IOException is wrapped below.
				flagFile.createNewFile();
				if (isTraceEnabled()) trace("Writing flag to file name: " + flagFile.getAbsolutePath());
				try (FileOutputStream out = new FileOutputStream(flagFile)) {
					properties.store(out, null);
				}
			} else {
				// This exception is not an IOException, so the catch below lets it pass unchanged.
				throw new InvalidDataAccessResourceUsageException("Flag file already exists");
			}
		} catch (IOException ioe) {
			throw new InvalidDataAccessResourceUsageException("Error in writing flag file to filesystem", ioe);
		}
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.backend.dao.SystemFlagDao#readFlag(java.lang.String)
	 */
	@Override
	public Properties readFlag(String flagFilename) throws DataAccessException {
		if (StringUtil.defined(flagFilename) == false) {
			throw new DataAccessResourceFailureException("Flag filename not specified",
																new IllegalArgumentException("flagFilename"));
		}

		File flagFile = new File(flagFilename);
		try {
			Properties properties = new Properties();
			// A missing or unreadable file makes FileInputStream throw an IOException such as
			// FileNotFoundException, which becomes InvalidDataAccessResourceUsageException. There
			// is no separate not-found result, so flagExists is the way to test first.
			try (FileInputStream in = new FileInputStream(flagFile)) {
				properties.load(in);
			}
			return properties;
		} catch (IOException ioe) {
			throw new InvalidDataAccessResourceUsageException("Error in reading flag file from filesystem", ioe);
		}
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.backend.dao.SystemFlagDao#flagExists(java.lang.String)
	 */
	@Override
	public boolean flagExists(String flagFilename) throws DataAccessException {
		if (StringUtil.defined(flagFilename) == false) {
			throw new DataAccessResourceFailureException("Flag filename not specified",
																new IllegalArgumentException("flagFilename"));
		}

		File flagFile = new File(flagFilename);
		return flagFile.exists();
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.backend.dao.SystemFlagDao#removeFlag(java.lang.String)
	 */
	@Override
	public void removeFlag(String flagFilename) throws DataAccessException {
		if (StringUtil.defined(flagFilename) == false) {
			throw new DataAccessResourceFailureException("Flag filename not specified",
																new IllegalArgumentException("flagFilename"));
		}

		File flagFile = new File(flagFilename);
		// A flag that is already absent is skipped, so removing it twice is not an error.
		if (flagFile.exists() == true) {
			flagFile.delete();
		}
	}

}
