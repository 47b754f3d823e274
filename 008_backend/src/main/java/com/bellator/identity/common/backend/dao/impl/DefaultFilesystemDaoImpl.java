/*
 * Each method builds a java.io.File or a stream from the given path and passes the call straight
 * through, so relative paths resolve against the process's working directory. The query, delete
 * and listing methods report failure through their return value (false, 0 or null) instead of an
 * exception. Creation, reading, writing and searching wrap IOException into DataAccessException
 * subclasses: read failures become DataRetrievalFailureException, and a malformed expression given
 * as a String to searchTextFile becomes InvalidDataAccessApiUsageException. write and append share
 * copy and differ only in the append flag passed to FileOutputStream.
 */
package com.bellator.identity.common.backend.dao.impl;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.FileUtil;
import com.bellator.identity.common.backend.dao.FilesystemDao;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.io.IOUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.dao.InvalidDataAccessApiUsageException;

/**
 * {@link FilesystemDao} on the local filesystem through java.io. Input/output failures become
 * DataAccessResourceFailureException.
 */
public class DefaultFilesystemDaoImpl extends LoggingObject implements FilesystemDao {

    @Override
    public void createNewFile(String filename) throws DataAccessException {
        try {
            // The boolean result is dropped, so an existing file is left as it is and no error is
            // raised. An IOException, such as one for a missing parent directory, does fail the
            // call.
            new File(filename).createNewFile();
        } catch (IOException e) {
            throw new DataAccessResourceFailureException("Failed to create " + filename, e);
        }
    }

    @Override
    public File createTempFile(String prefix, String suffix) throws DataAccessException {
        try {
            // Creates the file in the default temporary directory. java.io rejects a prefix
            // shorter than three characters with IllegalArgumentException, which passes through
            // unwrapped, and a null suffix gives ".tmp".
            return File.createTempFile(prefix, suffix);
        } catch (IOException e) {
            throw new DataAccessResourceFailureException("Failed to create temp file " + prefix, e);
        }
    }

    @Override
    public boolean exists(String filename) throws DataAccessException {
        return new File(filename).exists();
    }

    @Override
    public boolean isDirectory(String directory) throws DataAccessException {
        return new File(directory).isDirectory();
    }

    @Override
    public boolean isReadable(String filepath) throws DataAccessException {
        return new File(filepath).canRead();
    }

    @Override
    public boolean isWriteable(String filepath) throws DataAccessException {
        return new File(filepath).canWrite();
    }

    @Override
    public boolean mkdir(String filename) throws DataAccessException {
        // Creates the last path element alone and returns false when it already exists or its
        // parent is missing.
        return new File(filename).mkdir();
    }

    @Override
    public long getSize(String filepath) throws DataAccessException {
        // java.io returns 0 for a missing file, so 0 does not tell an empty file from an absent
        // one.
        return new File(filepath).length();
    }

    @Override
    public long getLastModifiedTime(String filepath) throws DataAccessException {
        // This also returns 0 when the file does not exist or its time cannot be read.
        return new File(filepath).lastModified();
    }

    @Override
    public boolean delete(String filename) throws DataAccessException {
        // A non-empty directory is not removed and yields false.
        return new File(filename).delete();
    }

    /**
     * The caller closes the returned stream.
     */
    @Override
    public InputStream read(String filename) throws DataAccessException {
        try {
            // A missing file or a directory path raises FileNotFoundException, which ends up as
            // DataRetrievalFailureException here rather than the resource failure used by the
            // other methods.
            return new FileInputStream(filename);
        } catch (IOException e) {
            throw new DataRetrievalFailureException("Failed to read " + filename, e);
        }
    }

    /**
     * Replaces the file's contents. The stream is read to its end; the caller closes it.
     */
    @Override
    public void write(String filename, InputStream fileContents) throws DataAccessException {
        copy(filename, fileContents, false);
    }

    @Override
    public void append(String filename, InputStream fileContents) throws DataAccessException {
        copy(filename, fileContents, true);
    }

    private void copy(String filename, InputStream fileContents, boolean append)
            throws DataAccessException {
        if (isTraceEnabled()) {
            trace((append ? "Appending to " : "Writing ") + filename);
        }
        OutputStream out = null;
        try {
            // With append false the file is created or truncated; with true the bytes go after its
            // current end.
            out = new FileOutputStream(filename, append);
            fileContents.transferTo(out);
            // Closing inside the try lets a failure on the final flush surface as
            // DataAccessResourceFailureException. Setting out to null afterwards makes
            // closeQuietly in finally do nothing on success; after an error it closes the stream
            // and swallows any second failure.
            out.close();
            out = null;
        } catch (IOException e) {
            throw new DataAccessResourceFailureException("Failed to write " + filename, e);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    @Override
    public List<String> searchTextFile(String filename, String regex) throws DataAccessException {
        Pattern pattern = null;
        try {
            // Compiling up front turns a syntax error into a Spring data-access exception before
            // the file is opened.
            pattern = Pattern.compile(regex);
        } catch (PatternSyntaxException e) {
            throw new InvalidDataAccessApiUsageException("Invalid expression: " + regex, e);
        }
        return searchTextFile(filename, pattern);
    }

    /**
     * Matches the expression against each line of the file. Each match adds one entry: the whole
     * match when the expression has no group, the first group's text when it has one, and a
     * String[] of all the groups' texts when it has several.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<String> searchTextFile(String filename, Pattern regex) throws DataAccessException {
        try {
            return FileUtil.searchTextFile(new FileInputStream(filename), regex);
        } catch (IOException e) {
            throw new DataAccessResourceFailureException("Failed to search " + filename, e);
        }
    }

    @Override
    public String[] getChildren(String filename) throws DataAccessException {
        // Returns null, not an empty array, when the path is not a directory or cannot be listed.
        // The names come without the parent path.
        return new File(filename).list();
    }

    /**
     * The filter is a regular expression that a child's whole name must match.
     */
    @Override
    public String[] getChildren(String filename, final String extension) throws DataAccessException {
        // The expression is compiled once and reused for every child; a malformed one throws
        // PatternSyntaxException unwrapped. Because matches() needs the full name, ".*\\.log"
        // accepts "a.log" while "\\.log" accepts only a child named ".log".
        final Pattern pattern = Pattern.compile(extension);
        return new File(filename).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return pattern.matcher(name).matches();
            }
        });
    }

    @Override
    public String getParent(String filename) throws DataAccessException {
        // Worked out from the path string alone, without touching the disk; it is null for a bare
        // name such as "file.txt".
        return new File(filename).getParent();
    }
}
