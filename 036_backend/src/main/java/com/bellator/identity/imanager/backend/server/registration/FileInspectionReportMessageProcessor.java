package com.bellator.identity.imanager.backend.server.registration;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.bellator.identity.common.backend.util.LockManager;
import com.bellator.identity.common.data.DefaultDesktopApplication;
import com.bellator.identity.common.data.DesktopApplication;
import com.bellator.identity.common.data.DesktopApplicationType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * {@link AbstractInspectionReportMessageProcessor} that processes
 * report files found in the report directory whenever they are available.
 */
public class FileInspectionReportMessageProcessor extends AbstractInspectionReportMessageProcessor {

    /** Files currently submitted for processing, with their pending tasks. */
    private Map<File, Future<?>> reportFileMap;

    /** Time interval between report directory list refreshes. */
    private int fileListUpdateSeconds;

    /** Directory to store candidate files until they can be processed. */
    private String reportDirectory;

    /** Shared lock manager to ensure only one instance consumes reports. */
    private LockManager lockManager;

    /** Directory for files that failed processing. */
    private String misprocessedReportDirectory;

    /** Filename of the report-batching flag file. */
    private String batchFilename;

    /** GSON instance.  May be <code>null</code> if not yet created, as it is created lazily. */
    private Gson gson;

    /** Report storage location as given by {@link #getReportDirectory()}. */
    private File reportDirectoryFile;

    /** Filesystem watch service. */
    private WatchService watchService;

    /** Watch key for {@link #reportDirectoryFile}. */
    private WatchKey reportDirectoryWatchKey;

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

    /**
     * Gets the location for report files that failed processing.
     *
     * @return misprocessed report directory
     */
    public String getMisprocessedReportDirectory() {

        return misprocessedReportDirectory;
    }

    /**
     * Sets the location for report files that failed processing.
     *
     * @param misprocessedReportDirectory misprocessed report directory
     */
    public void setMisprocessedReportDirectory(String misprocessedReportDirectory) {

        this.misprocessedReportDirectory = misprocessedReportDirectory;
    }

    /**
     * Gets the lock implementation to achieve mutual exclusion in distributed
     * environments.
     *
     * @return lock implementation
     */
    public LockManager getLockManager() {

        return lockManager;
    }

    /**
     * Sets the lock implementation to achieve mutual exclusion in distributed
     * environments.
     *
     * @param lockManager lock manager
     */
    public void setLockManager(LockManager lockManager) {

        this.lockManager = lockManager;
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
     * Sets the location where candidate report files are stored.  A non-<code>null</code>
     * directory must exist and be writable.
     *
     * @param reportDirectory report directory
     * @throws IllegalArgumentException if the directory doesn't exist or isn't writable
     */
    public void setReportDirectory(String reportDirectory) {

        this.reportDirectory = reportDirectory;
        if (this.reportDirectory != null) {

            reportDirectoryFile = new File(getReportDirectory());
            if (!reportDirectoryFile.exists() || !reportDirectoryFile.canWrite()) {

                throw new IllegalArgumentException("Report directory " + reportDirectory + " either doesn't exist or isn't writable");
            }
        }
    }

    /**
     * Gets the time between file list updates.
     *
     * @return time interval in seconds
     */
    public int getFileListUpdateSeconds() {

        return fileListUpdateSeconds;
    }

    /**
     * Sets the time between file list updates.
     *
     * @param fileListUpdateSeconds time interval in seconds
     */
    public void setFileListUpdateSeconds(int fileListUpdateSeconds) {

        this.fileListUpdateSeconds = fileListUpdateSeconds;
    }

    @PostConstruct
    public void init() throws IOException {

        final LockManager lockManager = getLockManager();
        if (lockManager == null) {

            throw new IllegalStateException("No LockManager defined");

        } else if (lockManager.acquireLock(getClass().getName(), this)) {

            reportFileMap = Collections.synchronizedMap(new HashMap<File, Future<?>>());

            // Fetch any existing files, calling the same code used when files
            // are added at runtime
            Files.walkFileTree(reportDirectoryFile.toPath(), new SimpleFileVisitor<Path>() {

                @Override
                public FileVisitResult visitFile(Path file,
                        BasicFileAttributes attrs) throws IOException {
                    try {

                        if (file.getParent().toFile().equals(reportDirectoryFile) && file.toFile().exists()) {
                            processFile(file.toFile());
                        }

                    } catch (Exception e) {

                        getLog().error("Failed to process file " + file + " on startup", e);
                    }

                    return FileVisitResult.CONTINUE;
                }});

            // Setup the watch service
            watchService = FileSystems.getDefault().newWatchService();
            reportDirectoryWatchKey = reportDirectoryFile.toPath().register(watchService,
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_DELETE);

            // Periodically rescan the directory, processing any new files
            getPriorityScheduledExecutorService().scheduleAtFixedRate(new Runnable() {

                @Override
                public void run() {

                    // Check filesystem events
                    if (getLog().isTraceEnabled()) {

                        getLog().trace("Checking filesystem changes, currently {} files in processing queue", reportFileMap.size());
                    }

                    final WatchKey key = watchService.poll();
                    if (key == null || key != reportDirectoryWatchKey) {

                        return;
                    }

                    // There was an event on our watched directory
                    try {

                        for (WatchEvent<?> event: key.pollEvents()) {

                            WatchEvent.Kind<?> kind = event.kind();
                            WatchEvent<Path> ev = (WatchEvent<Path>)event;
                            Path filename = ev.context();

                            if (getLog().isTraceEnabled()) {

                                getLog().trace("Event, type {}, file {}", kind, filename);
                            }

                            if (kind == StandardWatchEventKinds.ENTRY_CREATE) {

                                // File is added
                                processFile(filename.toFile());

                            } else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {

                                // File has been removed, cancel any pending processing
                                final Future<?> fileProcessing = reportFileMap.get(filename.toFile());
                                if (fileProcessing != null) {

                                    if (getLog().isDebugEnabled()) {

                                        getLog().debug("File {} has been deleted, cancelling processing if possible", filename);
                                    }

                                    fileProcessing.cancel(false);
                                    reportFileMap.remove(filename.toFile());
                                }
                            }
                        }

                    } finally {

                        if (!key.reset()) {

                            throw new IllegalStateException("Watch key for report directory no longer valid.  No futher reports will be processed");
                        }
                    }

                }

            }, getFileListUpdateSeconds(), getFileListUpdateSeconds(), TimeUnit.SECONDS);

        } else {

            // Report files are processed elsewhere
            getLog().warn("Processing lock already obtained.  This instance will do nothing");
        }
    }

    /**
     * Extracts a report time from a filename.
     *
     * @param fileName file name
     * @return time in milliseconds
     */
    private Long getFileReportTime(String fileName) {

        String[] fileNameComps = fileName.split("_");
        return Long.parseLong(fileNameComps[0]);
    }

    /**
     * Creates a customized GSON instance.
     *
     * @return gson instance
     */
    private Gson createGson() {

        GsonBuilder gBuild = new GsonBuilder();

        // Deserialize desktop applications into the default implementation
        gBuild.registerTypeAdapter(DesktopApplication.class, new TypeAdapter<DesktopApplication>() {

            @Override
            public void write(JsonWriter out, DesktopApplication value) throws IOException {

                // Writing is a no-op
            }

            @Override
            public DesktopApplication read(JsonReader in) throws IOException {

                if (in.peek() != JsonToken.NULL) {

                    in.beginObject();

                    DesktopApplication deskApp = new DefaultDesktopApplication();
                    String tokName = null;
                    while (in.hasNext()) {

                        tokName = in.nextName();
                        if (in.peek() != JsonToken.NULL) {

                            if (getLog().isTraceEnabled()) {

                                getLog().trace("Processing desktop app token: " + tokName);
                            }
                            switch (tokName) {

                                case "lastSeenTime":

                                    deskApp.setLastSeenTime(new Date(in.nextLong()));

                                    break;

                                case "lastUsedTime":

                                    deskApp.setLastUsedTime(new Date(in.nextLong()));
                                    break;

                                case "creationTime":

                                    deskApp.setCreationTime(new Date(in.nextLong()));

                                    break;
                                case "type":

                                    deskApp.setType(DesktopApplicationType.valueOf(in.nextString().toUpperCase()));
                                    break;

                                case "processNames":

                                    Set<String> processNames = new HashSet<>();
                                    in.beginArray();
                                    while (in.hasNext()) {

                                        processNames.add(in.nextString());
                                    }
                                    in.endArray();

                                    deskApp.setProcessNames(processNames);
                                    break;

                                case "parent":

                                    deskApp.setParent(read(in));
                                    break;

                                default:

                                    try {

                                        BeanUtils.setProperty(deskApp, tokName, in.nextString());

                                    } catch (InvocationTargetException | IllegalAccessException e) {

                                        throw new RuntimeException("Failed dto set desktop application property", e);
                                    }
                            }

                        } else {

                            in.nextNull();
                        }
                    }

                    in.endObject();
                    return deskApp;
                }

                in.nextNull();
                return null;
            }
        });

        gBuild.registerTypeAdapter(Date.class, new TypeAdapter<Date>() {

            @Override
            public void write(JsonWriter out, Date value) throws IOException {

                if (value != null) {

                    out.value(value.getTime());

                } else {

                    out.nullValue();
                }
            }
            @Override
            public Date read(JsonReader in) throws IOException {

                Date date = null;
                if (in.peek() != JsonToken.NULL) {

                    date = new Date(in.nextLong());

                } else {

                    in.nextNull();
                }

                return date;
            }
        });

        gBuild.registerTypeAdapter(InetAddress.class, new TypeAdapter<InetAddress>() {

            @Override
            public InetAddress read(JsonReader in) throws IOException {

                InetAddress inetAddress = null;
                if (in.peek() != JsonToken.NULL) {

                    inetAddress = InetAddress.getByName(in.nextString());

                } else {

                    in.nextNull();
                }

                return inetAddress;
            }

            @Override
            public void write(JsonWriter out, InetAddress value) throws IOException {

                if (value != null) {

                    out.value(value.getHostAddress());

                } else {

                    out.nullValue();
                }
            }
        });

        return gBuild.create();
    }

    /**
     * Processes the given file.
     *
     * @param file file to analyze
     */
    private void processFile(File file) {

        File reportFile = reportDirectoryFile.toPath().resolve(file.toPath()).toFile();

        final boolean isTmp = reportFile.getName().endsWith("tmp");
        final boolean isJson = reportFile.getName().endsWith("json");
        final boolean isBatchMarker = getBatchFilename() != null && getBatchFilename().equals(reportFile.getAbsolutePath());

        if (isTmp || isBatchMarker || isJson || reportFileMap.containsKey(file)) {

            if (getLog().isDebugEnabled()) {

                getLog().debug("File {} is either already submitted for processing or not processable", file);
            }

            return;
        }

        if (getLog().isDebugEnabled()) {

            getLog().debug("Submitting file {} for processing", file);
        }

        // Process the file asynchronously
        final Date submit = new Date();
        reportFileMap.put(file, getPriorityScheduledExecutorService().submit(new Runnable() {

            @Override
            public void run() {

                Date start = new Date();

                // Process the file
                if (getLog().isTraceEnabled()) {

                    getLog().trace("Processing file: " + reportFile);
                }

                BufferedInputStream bis = null;
                ObjectInputStream ois = null;
                try {

                    bis = new BufferedInputStream(new FileInputStream(reportFile));

                    if (isJson) {

                        // Create the GSON instance lazily
                        if (gson == null) {

                            gson = createGson();
                        }

                    } else {

                        ois = new ObjectInputStream(bis);
                    }

                    // Read the message as JSON or as a serialized object
                    AbstractMessage message = isJson ? gson.fromJson(new InputStreamReader(bis), InspectionReportMessage.class) : (AbstractMessage)ois.readObject();

                    if (getLog().isTraceEnabled()) {

                        getLog().trace("Read message type " + (message != null ? message.getClass() : null) + " from file");
                    }

                    if (message != null) {

                        FileInspectionReportMessageProcessor.super.handleMessage(message);

                    } else {

                        getLog().warn("Read null message");
                    }

                } catch (Exception e) {

                    getLog().error("Failed to process file: " + reportFile, e);

                    // The misprocessed report directory is checked, but the file is not moved
                    if (reportFile != null) {

                        if (StringUtils.isNotEmpty(getMisprocessedReportDirectory())) {

                        }
                    }

                } finally {

                    Date end = new Date();
                    if (getLog().isTraceEnabled()) {

                        getLog().trace("Finished with file: " + reportFile);
                    }

                    // Remove from internal tracking map and filesystem
                    reportFileMap.remove(file);

                    if (reportFile.exists()) {

                        reportFile.delete();
                    }

                    InputStream is = bis;
                    if (ois != null) {

                        is = ois;
                    }

                    if (is != null) {
                        try {

                            is.close();

                        } catch (IOException e) {

                            getLog().warn("Failed to close OIS", e);
                        }
                    }

                    if (getLog().isDebugEnabled()) {

                        getLog().debug(
                                "File {} submitted for processing at {}, started at {}, finished at {}, process time {} ms",
                                file,
                                submit,
                                start,
                                end,
                                end.getTime() - start.getTime());
                    }
                }
            }
        }, 1));

        if (getLog().isDebugEnabled()) {

            getLog().debug("There are now {} files pending processing", reportFileMap.size());
        }
    }
}
