package com.bellator.identity.imanager.backend.server.registration;

import com.bellator.identity.common.data.Node;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.apache.commons.compress.utils.IOUtils;
import org.springframework.dao.DataAccessResourceFailureException;

/**
 * {@link InspectionReportMessageListener} that saves received
 * reports as object files, processing them whenever they are available.
 *
 *
 */
public class FileInspectionReportMessageListener extends AbstractJsonAsyncInspectionReportMessageListener {

    /** Files pending processing. */
    private final Queue<File> pendingQueue = new ConcurrentLinkedDeque<File>();

    /** Directory to store candidate files until they can be processed. */
    private String reportDirectory;

    /** Filename of the report-batching flag file. */
    private String batchFilename;

    /** Directory for pre-processed messages. */
    private String pendingReportsDirectory;

    /** Actual storage location of pre-processed messages, for internal use. */
    private File pendingReportsDirectoryFile;

    /**
     * Gets the directory for pre-processed messages.
     *
     * @return pre-processed report directory, or <code>null</code> not set
     */
    public String getPendingReportsDirectory() {

        return pendingReportsDirectory;
    }

    /**
     * Sets the directory for pre-processed messages.  If not <code>null</code>, messages
     * are immediately written to individual files in this location for later
     * processing instead of being submitted to the normal processing queue.
     *
     * @param pendingReportsDirectory pre-processed report directory or <code>null</code> to disable
     */
    public void setPendingReportsDirectory(String pendingReportsDirectory) {

        this.pendingReportsDirectory = pendingReportsDirectory;
        pendingReportsDirectoryFile =
                this.pendingReportsDirectory != null
                ? new File(this.pendingReportsDirectory)
                : null;
        if (pendingReportsDirectoryFile != null
                && (!pendingReportsDirectoryFile.isDirectory() || !pendingReportsDirectoryFile.canWrite())) {

            getLog().warn("Pendings report directory "
                    + pendingReportsDirectory + " is either not a directory or not writable.  Messages will be submitted to workers immediately");
            pendingReportsDirectoryFile = null;
        }

    }

    /**
     * If set to a non-<code>null</code> value, this specified filename indicates
     * that reports should be batched to a file instead of being processed asynchronously.
     *
     * @return report batching filename, or <code>null</code> not to use batching
     */
    public String getBatchFilename() {

        return batchFilename;
    }

    /**
     * Sets the filename indicating that reports should be batched.
     *
     * @param batchFilename filename, or <code>null</code>
     */
    public void setBatchFilename(String batchFilename) {

        this.batchFilename = batchFilename;
    }

    @Override
    public void init() {

        super.init();

        initWorkers();

        // Submit any existing files for processing, if configured for pre-processing
        if (pendingReportsDirectoryFile != null) {

            if (getLog().isTraceEnabled()) {

                getLog().trace("Submitting any existing files on start");
            }

            File[] children = pendingReportsDirectoryFile.listFiles();
            for (File child : children) {

                if (child.isFile()) {

                    if (getLog().isTraceEnabled()) {

                        getLog().trace("Submitting {} on start", child);
                    }

                    queueMessage(child);
                }
            }
        }

    }

    /**
     * Gets the location where candidate report files are stored.
     *
     * @return report directory
     */
    public String getReportDirectory() {

        return reportDirectory;
    }

    /**
     * Sets the location where candidate report files are stored.
     *
     * @param reportDirectory report directory
     */
    public void setReportDirectory(String reportDirectory) {

        this.reportDirectory = reportDirectory;
    }

    @Override
    protected boolean isAsyncActive() {

        return getPendingReportsDirectory() != null;
    }

    @Override
    protected void processMessage(AbstractMessage message) {

        // Add put any contained information into the message
        Node node = populateMessage(message);
        if (node != null) {

            if (getLog().isDebugEnabled()) {

                getLog().debug("Message has been populated, writing to disk");
            }

            OutputStreamWriter osw = null;
            ObjectOutputStream oos = null;
            BufferedOutputStream bos = null;
            File file = null;
            final boolean json = new File(getBatchFilename()).exists();
            String filename = getTemporaryReportFilename(message, json);
            file = new File(getReportDirectory(), filename);
            boolean removeFile = false;
            try {

                bos = new BufferedOutputStream(new FileOutputStream(file));
                if (json) {

                    osw = new OutputStreamWriter(bos);

                    try {

                        toJson(node, message, bos);
                        if (!file.renameTo(new File(file.getAbsolutePath().replace(".tmp", "")))) {

                            throw new IllegalStateException("Temporary JSON file rename failed");
                        }

                    } catch (RuntimeException e) {

                        getLog().error("JSON fail", e);
                        removeFile = true;
                    }

                } else {

                    oos = new ObjectOutputStream(bos);
                    oos.writeObject(message);
                }

            } catch (Throwable e) {

                throw new DataAccessResourceFailureException("Failed to save report file " + filename, e);

            } finally {

                try {

                    if (osw != null) {

                        osw.flush();
                        IOUtils.closeQuietly(osw);

                    } else if (oos != null) {

                        oos.flush();
                        IOUtils.closeQuietly(oos);
                    }
                    if (bos != null) {

                        bos.flush();
                        IOUtils.closeQuietly(bos);
                    }

                    if (file != null) {

                        if (removeFile) {

                            if (getLog().isDebugEnabled()) {

                                getLog().debug("Removing file on error");
                            }

                            file.delete();

                        } else {

                            if (getLog().isDebugEnabled()) {

                                getLog().debug("File " + file + " written, size: " + file.length());
                            }
                        }
                    }

                } catch (IOException e) {

                    getLog().error("Failed to close output stream", e);
                }
            }

        } else {

            getLog().warn("Could not process message, associated machine not found");
        }

    }

    /**
     * Initializes the worker threads.
     */
    private void initWorkers() {

        final Runnable worker = new Runnable() {

            @Override
            public void run() {

                try {

                    File file = null;
                    ObjectInputStream is = null;
                    while((file = pendingQueue.poll()) != null) {

                        try {

                            if (getLog().isTraceEnabled()) {

                                getLog().trace("Loading message from file: " + file);
                            }

                            AbstractMessage message = (AbstractMessage)(is = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))).readObject();
                            processMessage(message);

                        } catch (FileNotFoundException e) {

                            getLog().warn("Could not process file {}, missing", file);

                        } catch (Exception e) {

                            getLog().warn("Unexpected error processing pending file", e);

                        } finally {

                            if (is != null) {

                                IOUtils.closeQuietly(is);
                            }

                            if (getLog().isTraceEnabled()) {

                                getLog().trace("Deleting file: {}", file);
                            }
                            file.delete();
                        }
                    }

                    Thread.sleep(5000);
                    getPriorityScheduledExecutorService().submit(this, 1);

                } catch (InterruptedException e) {

                    // Interrupted, the worker stops without resubmitting itself
                }
            }
        };

        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i ++) {

            getPriorityScheduledExecutorService().submit(worker, 1);
        }

    }

    /**
     * Queues the given file for processing.
     *
     * @param file file to submit
     */
    private void queueMessage(File file) {

        pendingQueue.add(file);

    }

    @Override
    protected void queueMessage(Node node, AbstractMessage message) throws Exception {

        if (getLog().isTraceEnabled()) {

            getLog().trace("Queuing message to disk");
        }

        UUID.randomUUID();
        File queuedMessageFile = new File(pendingReportsDirectoryFile, getTemporaryReportFilename(message, false));

        if (getLog().isTraceEnabled()) {

            getLog().trace("Pre-processed file will be stored in file {}", queuedMessageFile.getAbsolutePath());
        }

        ObjectOutputStream os = null;
        try {

            os = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(queuedMessageFile)));
            os.writeObject(message);
            os.flush();
            queueMessage(queuedMessageFile);

        } catch (Exception e) {

            queuedMessageFile.delete();
            throw e;

        } finally {

            if (os != null) {

                IOUtils.closeQuietly(os);
            }
        }
    }

    /**
     * Constructs the filename for the given message.  Filenames begin with a
     * timestamp, followed by the node ID and a random UUID.  JSON files get a
     * temporary extension, so a partially-written file is never processed
     * before it is renamed.
     */
    private String getTemporaryReportFilename(AbstractMessage message, boolean json) {

        // Use the report end time when available, the current time otherwise
        long timeMs = System.currentTimeMillis();
        if (message instanceof InspectionReportMessage) {

            timeMs = ((InspectionReportMessage)message).getReport().getEndDate().getTime();
        }

        StringBuilder fileNameBuf = new StringBuilder(Long.toString(timeMs));
        fileNameBuf.append("_");
        fileNameBuf.append(message.getNodeId());
        fileNameBuf.append("_");
        fileNameBuf.append(UUID.randomUUID().toString());
        if (json) {

            fileNameBuf.append(".json.tmp");
        }

        if (getLog().isTraceEnabled()) {

            getLog().trace("Filename for message type " + message.getClass() + " is " + fileNameBuf);
        }

        return fileNameBuf.toString();
    }
}
