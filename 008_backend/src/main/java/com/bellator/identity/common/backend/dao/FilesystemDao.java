package com.bellator.identity.common.backend.dao;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.regex.Pattern;

import org.springframework.dao.DataAccessException;

/**
 * DAO used for accessing the underlying filesystem.
 */
public interface FilesystemDao {

    /**
     * Creates a new file based on the supplied filename.
     * 
     * @param filename
     *            Filename of the file to create as a string.
     * @throws DataAccessException
     *             if there was an error during the file creation process.
     *             e.g.insufficient permissions.
     */
    void createNewFile(String filename) throws DataAccessException;

    /**
     * Creates a temp file with the given <code>prefix</code> and
     * <code>suffix</code>.
     * @param prefix
     * @param suffix
     * @return the created temp file
     * @throws DataAccessException
     */
    File createTempFile(String prefix, String suffix)
            throws DataAccessException;

    /**
     * Explicitly checks whether the file exists.
     * 
     * @param filename
     *            Filename of the file whose existence needs checking.
     * @return <code>true</code> if the file exists, <code>false</code> if not.
     */
    boolean exists(String filename) throws DataAccessException;

    /**
     * Explicitly checks whether the directory exists.
     * 
     * @param directory
     *            Directory of the file whose existence needs checking.
     * @return <code>true</code> if the file exists, <code>false</code> if not.
     */
    boolean isDirectory(String directory) throws DataAccessException;

    /**
     * Explicitly checks whether the file is readable.
     * 
     * @param filepath
     *            The file whose readability is to be tested.
     * @return <code>true</code> if the file is readable, <code>false</code> if
     *         not.
     * @throws DataAccessException
     *             <code>SecurityException</code> is thrown if the file is not
     *             readable.
     */
    boolean isReadable(String filepath) throws DataAccessException;

    /**
     * Explicitly checks whether the file is writeable.
     * 
     * @param filepath
     *            The file whose writeability is to be tested.
     * @return <code>true</code> if the file is writeable, <code>false</code> if
     *         not.
     * @throws DataAccessException
     *             <code>SecurityException</code> is thrown if the file is not
     *             writeable.
     */
    boolean isWriteable(String filepath) throws DataAccessException;

    /**
     * Creates the directory named by this abstract pathname.
     * 
     * @param filename
     *            name of file
     */
    boolean mkdir(String filename) throws DataAccessException;

    /**
     * Returns the size of the file in bytes.
     * 
     * @param filepath
     *            The file whose size is to be tested.
     * @return <code>long</code> containg the size of the file in bytes.
     * @throws DataAccessException
     *             <code>SecurityException</code> is thrown if permission to
     *             access the file is denied.
     */
    long getSize(String filepath) throws DataAccessException;

    /**
     * Returns the time of last modification of the file in milliseconds.
     * 
     * @param filepath
     *            The file whose last modification time is required.
     * @return <code>long</code> containg the time of last modification of the
     *         file in milliseconds.
     * @throws DataAccessException
     *             <code>SecurityException</code> is thrown if permission to
     *             access the file is denied.
     */
    long getLastModifiedTime(String filepath) throws DataAccessException;

    /**
     * Deletes the file designated by the provided filename.
     * 
     * @param filename
     *            Filename of the file to be deleted.
     * @throws DataAccessException
     *             if there was an error during the file deletion
     *             process. i.e.insufficient permissions.
     */
    boolean delete(String filename) throws DataAccessException;

    /**
     * Requests a read-only stream for the file designated by the provided
     * filename from the underlying file system.
     * 
     * @param filename
     *            Filename of the file to be read.
     * @throws DataAccessException
     *             if there was an error during the file retrieval
     *             process. i.e.insufficient permissions.
     */
    InputStream read(String filename) throws DataAccessException;

    /**
     * Writes the contents of this stream to the file designated by the provided
     * filename.
     * 
     * @param filename
     *            Filename of the file to write to.
     * @param fileContents
     *            Input stream containing the data to write to the file system.
     * @throws DataAccessException
     *             thrown if there was an error during the file
     *             writing process. e.g.insufficient permissions.
     */
    void write(String filename, InputStream fileContents) throws DataAccessException;

    /**
     * Appends the contents of this stream to the file designated by the
     * provided filename.
     * 
     * @param filename
     *            Filename of the file to write to.
     * @param fileContents
     *            Input stream containing the data to write to the file system.
     * @throws DataAccessException
     *             thrown if there was an error during the file
     *             writing process. e.g.insufficient permissions.
     */
    void append(String filename, InputStream fileContents)
            throws DataAccessException;

    /**
     * Searches the supplied text file for the matched expression supplied.
     * 
     * @param filename
     *            the filename of the text file to search.
     * @param regex
     *            the regular expression to match against the file.
     * @return <code>List of String</code> object containing all the matches
     * @throws DataAccessException
     *             this exception is thrown if there was a problem opening the
     *             supplied filename or if the supplied expression failed to
     *             pattern compile.
     */
    List<String> searchTextFile(String filename, String regex)
            throws DataAccessException;

    /**
     * Same search as the String overload, but takes an already compiled Pattern, so no compile
     * step happens per call. A Pattern is immutable and can be shared across calls and threads.
     */
    List<String> searchTextFile(String filename, Pattern regex)
            throws DataAccessException;

    /**
     * Provides a listing of children of the given file. Each child is returned
     * without its path portion (i.e. is does not include the path to the child
     * file).
     * 
     * @param filename
     *            Filename of the file whose children are to be listed.
     * @return Array of strings representing each child, or <code>null</code> if
     *         the file is not a directory.
     * @throws DataAccessException
     *             thrown if there was an error during the file
     *             listing process. e.g.insufficient permissions.
     */
    String[] getChildren(String filename) throws DataAccessException;

    /**
     * Provides a listing of children of the given file filtered by the
     * specified criteria. Each child is returned without its path portion (i.e.
     * is does not include the path to the child file).
     * 
     * @param filename
     *            Filename of the file whose children are to be listed.
     * @param extension
     *            String indicating the filter criteria.
     * @return Array of strings representing each child, or <code>null</code> if
     *         the file is not a directory.
     * @throws DataAccessException
     *             thrown if there was an error during the file
     *             listing process. e.g.insufficient permissions.
     */
    String[] getChildren(String filename, String extension) throws DataAccessException;

    /**
     * Returns the parent for the supplied filename string. Returns
     * <code>null</code> if a parent can't be found.
     * 
     * @param filename
     *            Filename of the file whose parent is to be found.
     * @return String representing the parent or the <code>null</code> if no
     *         parent can be found.
     * @throws DataAccessException
     *             thrown if there was an error while accessing the file.
     */
    String getParent(String filename) throws DataAccessException;
}
