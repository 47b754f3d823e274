/*
 * Stores report templates and archived report results as compressed BLOBs through a Spring
 * JdbcTemplate. On save, the caller's channel is xz-compressed into a temporary file, which is
 * then streamed into the column of the row with the given id; the save fails if no row matched. On
 * load, the blob for the id is decompressed, with its format detected from the data, into another
 * temporary file. A channel over that file is returned, and closing its stream deletes the file.
 * The data source and LobHandler must be set before the first database call, because the
 * JdbcTemplate is created once, lazily, from the data source.
 */
package com.bellator.identity.imanager.backend.dao.reporting.impl.jdbc;

import com.bellator.identity.common.backend.util.FileDeleter;
import com.bellator.identity.common.data.ArchivedReport;
import com.bellator.identity.common.data.CustomReport;
import com.bellator.identity.imanager.backend.dao.reporting.CustomReportStorageDao;
import com.bellator.identity.imanager.backend.dao.reporting.impl.AbstractCustomReportStorageDaoImpl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;

import javax.sql.DataSource;

import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.compress.utils.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.support.SqlLobValue;
import org.springframework.jdbc.support.lob.LobHandler;
import org.springframework.transaction.annotation.Transactional;

public class JdbcCustomReportStorageDaoImpl extends AbstractCustomReportStorageDaoImpl implements
        CustomReportStorageDao {
    /**
     * Used both as the commons-compress compressor name when writing and as the temporary file
     * suffix. Reading does not depend on it, because the input format is detected from the data.
     */
    private static final String STD_COMPRESSION_ALGORITHM = "xz";

    private Logger log = LoggerFactory.getLogger(getClass());
    private LobHandler lobHandler;
    private FileDeleter fileDeleter;

    private DataSource dataSource;
    /**
     * Created on first use by getJdbcTemplate and then kept for the life of this object.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * Synchronized so that concurrent first calls build only one template. setDataSource must be
     * called before this, and a later setDataSource does not replace a template already built.
     */
    private synchronized JdbcTemplate getJdbcTemplate() {
        if (jdbcTemplate == null) {
            jdbcTemplate = new JdbcTemplate(getDataSource());
        }

        return jdbcTemplate;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public FileDeleter getFileDeleter() {
        return fileDeleter;
    }

    public void setFileDeleter(FileDeleter fileDeleter) {
        this.fileDeleter = fileDeleter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Logger getLog() {
        return log;
    }

    /**
     * @return the lobHandler
     */
    public LobHandler getLobHandler() {
        return lobHandler;
    }

    /**
     * @param lobHandler the lobHandler to set
     */
    public void setLobHandler(LobHandler lobHandler) {
        this.lobHandler = lobHandler;
    }

    private File getTemporaryCompressedFile(ReadableByteChannel data) throws IOException, CompressorException {
        // A FileChannel is rewound so the whole file is compressed even if the caller already read
        // from it. Any other kind of channel is read from its current position to its end.
        if (data instanceof FileChannel) {
            ((FileChannel) data).position(0);
        }

        if (getLog().isTraceEnabled()) {
            getLog().trace(
                    "Compressing data before saving, incoming data is "
                            + (data instanceof FileChannel ? Long.toString(((FileChannel) data).size()) : "unknown")
                            + " bytes");
        }

        // The suffix is appended as given, so the file name ends in "xz" with no dot. deleteOnExit
        // is only a fallback, since saveBlob deletes the file itself.
        File tmpCompFile = File.createTempFile(getClass().getSimpleName(), STD_COMPRESSION_ALGORITHM);
        tmpCompFile.deleteOnExit();

        OutputStream os = null;
        try {
            os =
                    new CompressorStreamFactory().createCompressorOutputStream(STD_COMPRESSION_ALGORITHM,
                            new FileOutputStream(tmpCompFile));

            // The caller's channel is read to its end but not closed here; it stays owned by the
            // caller.
            copy(Channels.newInputStream(data), os);
        } finally {
            // Closing the compressor stream finishes the xz output and closes the FileOutputStream
            // beneath it. The file length logged below is therefore the complete compressed size.
            if (os != null) {
                os.flush();
                os.close();
            }
        }

        if (getLog().isTraceEnabled()) {
            getLog().trace("Compressed size is: " + tmpCompFile.length());
        }

        return tmpCompFile;
    }

    /**
     * The query must bind the BLOB to its first placeholder and the id to its second; size is only
     * logged. An update that changes no rows, such as an unknown id, raises
     * DataAccessResourceFailureException, and so do compression or file errors.
     */
    private void saveBlob(ReadableByteChannel data, String query, int id, long size) {
        File tmpFile = null;

        try {
            tmpFile = getTemporaryCompressedFile(data);

            if (getLog().isDebugEnabled()) {
                getLog().debug(
                        "Saving blob with query " + query + ", size " + size + ", compressed size: "
                                + tmpFile.length());
            }

            // The compressed length is narrowed to int for SqlLobValue, so it must fit in an int,
            // at most 2^31 - 1 bytes.
            if (getJdbcTemplate().update(query,
                    new Object[] {
                            new SqlLobValue(new FileInputStream(tmpFile), (int) tmpFile.length()), id
                    }, new int[] {
                            Types.BLOB, Types.INTEGER
                    }) == 0) {
                throw new DataAccessResourceFailureException("Failed to save blob for query " + query + ", id "
                        + id);
            }
        } catch (IOException | CompressorException e) {
            throw new DataAccessResourceFailureException("Failed to save blob for query " + query + ", id " + id,
                    e);
        } finally {
            // The temporary file is removed whether the update succeeded or threw.
            if (tmpFile != null) {
                tmpFile.delete();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public void saveTemplate(CustomReport configuration, ReadableByteChannel data) throws DataAccessException {
        // Writes to the template column of the tnt_config.customreport row with the report's id.
        // The template size only reaches the debug log.
        saveBlob(data, "update tnt_config.customreport set template = ? where id = ?", configuration.getId(),
                configuration.getTemplateSize());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getTemplateLastModificationTime(CustomReport report) throws DataAccessException {
        // Needs no database access. An update time, when set, wins; otherwise the creation time is
        // returned.
        return report.getUpdateTime() != null ? report.getUpdateTime() : report.getCreationTime();
    }

    private void copy(InputStream is, OutputStream os) throws IOException {
        // IOUtils.copy reads until the input ends and returns the byte count, which is only
        // logged. Neither stream is closed here.
        long bytesCopied = IOUtils.copy(is, os);
        if (getLog().isDebugEnabled()) {
            getLog().debug(bytesCopied + " bytes copied via streams");
        }
    }

    /**
     * Decompresses the blob stream into a temporary file and returns a channel over it, so the
     * caller reads plain bytes from a local file.
     */
    private ReadableByteChannel inputStreamToChannel(InputStream is) throws IOException, CompressorException {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Converting stream with " + is.available() + " bytes available to channel");
        }

        InputStream compressedStream = null;

        OutputStream fileOutStream = null;
        File tmpFile = File.createTempFile(getClass().getSimpleName(), null);
        tmpFile.deleteOnExit();

        try {
            // Format detection in createCompressorInputStream needs mark and reset, which
            // BufferedInputStream supplies.
            if (!(is instanceof BufferedInputStream)) {
                is = new BufferedInputStream(is);
            }
            // The format is detected from the stream's leading bytes, so blobs written as xz by
            // saveBlob are read back. An unrecognised format raises CompressorException.
            compressedStream = new CompressorStreamFactory().createCompressorInputStream(is);

            fileOutStream = new BufferedOutputStream(new FileOutputStream(tmpFile));

            copy(compressedStream, fileOutStream);
        } catch (IOException e) {
            getLog().error("Failed to decompress blob", e);
            tmpFile.delete();
            throw e;
        } finally {
            if (compressedStream != null) {
                compressedStream.close();
            }

            if (fileOutStream != null) {
                fileOutStream.flush();
                fileOutStream.close();
            }
        }

        if (getLog().isTraceEnabled()) {
            getLog().trace("Stream saved to tmp file " + tmpFile + ", size " + tmpFile.length());
        }

        // The returned FileInputStream subclass deletes the temporary file when it is closed, so
        // callers should close the channel when done. deleteOnExit covers files that are never
        // closed.
        return new FileInputStream(tmpFile) {
            @Override
            public void close() throws IOException {
                super.close();

                if (tmpFile.exists()) {
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Deleting tmp file on stream close");
                    }
                    tmpFile.delete();
                }
            }
        }.getChannel();
    }

    /**
     * Reads column 1 of the first row for the id and decompresses it. It returns null, with a
     * warning, when the blob is null or its stream reports no available bytes.
     */
    private ReadableByteChannel getBlob(String query, final int id) {
        ReadableByteChannel channel = null;

        try {
            if (getLog().isDebugEnabled()) {
                getLog().debug("Returning blob with query " + query + " and id " + id);
            }

            InputStream results = (InputStream) getJdbcTemplate().query(query, new Object[] {
                    id
            }, new int[] {
                    Types.INTEGER
            }, new ResultSetExtractor() {
                @Override
                public Object extractData(ResultSet resultSet) throws SQLException, DataAccessException {
                    if (resultSet.next()) {
                        return getLobHandler().getBlobAsBinaryStream(resultSet, 1);
                    } else {
                        // A missing row raises IllegalStateException. The catch below only handles
                        // IOException and CompressorException, so this exception is not converted
                        // to a DataAccessException.
                        throw new IllegalStateException("No result found for query");
                    }
                }
            });

            // available() counts the bytes readable without blocking, so a stream reporting 0 is
            // treated like a null blob and null is returned.
            if (results != null && results.available() > 0) {
                channel = inputStreamToChannel(results);
            } else {
                getLog().warn("No blob found, results size: " + (results == null ? -1 : results.available()));
            }

            return channel;
        } catch (IOException | CompressorException e) {
            throw new DataAccessResourceFailureException("No blob found", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public ReadableByteChannel getTemplate(CustomReport configuration) throws DataAccessException {
        // Returns null, not an empty channel, when the stored template is null or its stream
        // reports no bytes.
        return getBlob("select template from tnt_config.customreport where id = ?", configuration.getId());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public void removeTemplate(CustomReport configuration) throws DataAccessException {
        if (getLog().isDebugEnabled()) {
            getLog().debug("Removing tempalte for report " + configuration.getId());
        }

        // The number of updated rows is not checked, so an unknown id simply updates nothing.
        getJdbcTemplate().update("update tnt_config.customreport set template = null where id = ?",
                new Object[] {
                        configuration.getId()
                }, new int[] {
                        Types.INTEGER
                });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public void saveResults(ArchivedReport report, ReadableByteChannel data) throws DataAccessException {
        // Takes the same path as saveTemplate but writes to the results column of
        // tnt_audit.archivedreport. A missing row fails with DataAccessResourceFailureException.
        saveBlob(data, "update tnt_audit.archivedreport set results = ? where id = ?", report.getId(),
                report.getResultsSize());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public ReadableByteChannel getResults(ArchivedReport report) throws DataAccessException {
        // A channel returned here holds a temporary file on disk until it is closed.
        return getBlob("select results from tnt_audit.archivedreport where id = ?", report.getId());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public void removeResults(ArchivedReport report) throws DataAccessException {
    }
}
