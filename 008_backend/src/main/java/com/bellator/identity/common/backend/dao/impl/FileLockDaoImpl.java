/*
 * Treats the presence of one named file as a lock, asking an injected FilesystemDao to test,
 * create and delete that file. The filename and the DAO are both set through setters and are
 * checked at the start of every lock operation, which throws DataAccessResourceFailureException if
 * either is missing. createLock fails when the file already exists, and removeLock does nothing
 * when it is absent.
 */
package com.bellator.identity.common.backend.dao.impl;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.backend.dao.FilesystemDao;
import com.bellator.identity.common.backend.dao.LockDao;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.InvalidDataAccessResourceUsageException;

/**
 * This class defines an implementation of the LockDao interface which uses
 * a file with a defined filename on the filesystem as the lock.
 */
public final class FileLockDaoImpl extends LoggingObject implements LockDao {

	/**
	 * All file operations go through this DAO; this class never touches the filesystem directly.
	 */
	private FilesystemDao filesystemDao;

	private String lockFilename;



	/* (non-Javadoc)
	 * @see com.bellator.identity.common.backend.dao.LockDao#createLock()
	 */
	@Override
	public void createLock() throws DataAccessException {
		// The filename is checked before the DAO, so when both are missing the error names the
		// filename.
		if (StringUtil.defined(this.lockFilename) == false) {
			throw new DataAccessResourceFailureException("Lock filename not specified",
																new IllegalArgumentException("lockFilename"));
		}

		if (this.filesystemDao == null) {
			throw new DataAccessResourceFailureException("Filesystem DAO not specified",
																new IllegalArgumentException("filesystemDao"));
		}

		// Existence is tested and the file created in two separate DAO calls. An existing file
		// means the lock is already held and is reported as
		// InvalidDataAccessResourceUsageException.
		if (this.filesystemDao.exists(this.lockFilename) == false) {
			if (isTraceEnabled()) trace("Creating lock file with name: " + this.lockFilename);
			this.filesystemDao.createNewFile(this.lockFilename);
		} else {
			throw new InvalidDataAccessResourceUsageException("Lock file already exists");
		}
	}

	/**
	 * @return the filesystemDao
	 */
	public FilesystemDao getFilesystemDao() {
		return this.filesystemDao;
	}

	/**
	 * @return the lockFilename
	 */
	public String getLockFilename() {
		return this.lockFilename;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.backend.dao.LockDao#lockExists()
	 */
	@Override
	public boolean lockExists() {
		if (StringUtil.defined(this.lockFilename) == false) {
			throw new DataAccessResourceFailureException("Lock filename not specified",
																new IllegalArgumentException("lockFilename"));
		}

		if (this.filesystemDao == null) {
			throw new DataAccessResourceFailureException("Filesystem DAO not specified",
																new IllegalArgumentException("filesystemDao"));
		}

		return this.filesystemDao.exists(this.lockFilename);
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.backend.dao.LockDao#removeLock()
	 */
	@Override
	public void removeLock() {
		if (StringUtil.defined(this.lockFilename) == false) {
			throw new DataAccessResourceFailureException("Lock filename not specified",
																new IllegalArgumentException("lockFilename"));
		}

		if (this.filesystemDao == null) {
			throw new DataAccessResourceFailureException("Filesystem DAO not specified",
																new IllegalArgumentException("filesystemDao"));
		}

		// lockExists repeats the same two checks before testing the file, and a lock that is
		// already gone is passed over without error.
		if (lockExists() == true) {
			this.filesystemDao.delete(this.lockFilename);
		}
	}

	/**
	 * @param filesystemDao the filesystemDao to set
	 */
	public void setFilesystemDao(FilesystemDao filesystemDao) {
		this.filesystemDao = filesystemDao;
	}

	/**
	 * @param lockFilename the lockFilename to set
	 */
	public void setLockFilename(String lockFilename) {
		this.lockFilename = lockFilename;
	}

}
