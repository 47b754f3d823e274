/*
 * Holds the statistics collected for one running application process, with its identity (pid,
 * name, path, owner, parent process, session), its start and end times, and its CPU, memory, disk,
 * page-fault and graphics figures as minimum, average, peak and total values, each measured in a
 * configurable unit. Most metrics come in two forms: a Trend object and a raw double[] series.
 * Each form has its own setter, and neither setter updates the other. Thread, handle, network,
 * disk, GPU, NPU and input-delay figures are held as composite total/average/peak objects, and
 * eleven of them are exposed to the mappable superclass through two index-aligned arrays. Equality
 * and hashing are delegated to ObjectUtil helpers named for the @AffectsEquals and
 * @AffectsHashCode markers, which appear on the getters. Setting the owner or desktop application
 * object also sets the matching id field.
 */
package com.bellator.identity.common.data.stats;

import com.bellator.common.annotations.AffectsEquals;
import com.bellator.common.annotations.AffectsHashCode;
import com.bellator.common.util.ObjectUtil;
import com.bellator.identity.common.data.ApplicationService;
import com.bellator.identity.common.data.DesktopApplication;
import com.bellator.identity.common.data.NetworkDetails;
import com.bellator.identity.common.data.User;
import com.bellator.identity.common.data.jaxb.adapters.UserAdapter;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Represents a set of statistics collected on a single application.
 *
 * CPU statistics are held in percentage terms.
 */
@XmlType(name = "AppliciationStatisticsType")
@XmlTransient
public class ApplicationStatistics extends AbstractMappableStatistics implements RecurringStatistics, UserStatistic {

    /**
     * This value stays fixed so that instances serialized earlier still deserialize. Changing it
     * makes Java serialization reject those streams.
     */
    private static final long serialVersionUID = 6583707031165030541L;

    /**
     * Unit for the memory min, average and peak values. It starts as kilobytes, has a setter so a
     * producer can record other units, and is itself part of equality and hashing.
     */
    private StatisticUnit memoryUnit = StatisticUnit.KILOBYTES;

    /**
     * Unit for the combined, read and write IO figures. It defaults to kilobytes, so a peakIo of
     * 2048.0 is read as 2048 kilobytes unless this unit is changed.
     */
    private StatisticUnit ioUnit = StatisticUnit.KILOBYTES;

    /**
     * Defaults to percent, as the class description states. The user and system CPU averages,
     * peaks and minimums are read in this unit.
     */
    private StatisticUnit cpuUnit = StatisticUnit.PERCENT;

    /**
     * Time unit for CPU time values, defaulting to milliseconds. Like the other units, it takes
     * part in equals and hashCode.
     */
    private StatisticUnit cpuTimeUnit = StatisticUnit.MILLISECONDS;

    /**
     * This is a boxed type, so null means the process id was not recorded. Null values still take
     * part in the annotation-based comparison.
     */
    private Integer pid;

    private String name;

    private String path;

    /**
     * This is a primitive, so it reads false until it is set. Its getter carries no equality or
     * hash marker, so two records that differ only in elevation are still treated as equal.
     */
    private boolean elevated;

    /**
     * Each Date is stored by reference and returned without copying. Mutating the Date afterwards
     * changes this record and its hash.
     */
    private Date startTime;

    private Date endTime;

    /**
     * Launch delay in milliseconds, as the name states. It is a boxed type, so null means it was
     * not measured.
     */
    private Long launchDelayMs;

    /**
     * User who owns this application.
     */
    private transient User owner;

    /**
     * Kept in step with owner whenever setOwner is used. It is a plain field rather than
     * transient, so it survives Java serialization when the owner object does not.
     */
    private Integer ownerId;

    /**
     * This field is independent of owner: setOwner leaves it unchanged. getUserName returns this
     * field, not a name taken from the User object.
     */
    private String ownerName;

    /**
     * Memory aggregates, expressed in memoryUnit. Each is nullable, so a missing value stays
     * distinct from zero.
     */
    private Double averageMemory;

    private Double peakMemory;

    private Double minMemory;

    /**
     * CPU is split into user and system components, each with its own average, peak, minimum and
     * total. There is no combined figure, so callers must add the two if they need one.
     */
    private Double averageCpuUser;

    private Double averageCpuSystem;

    private Double peakCpuUser;

    private Double peakCpuSystem;

    private Double minCpuUser;

    private Double minCpuSystem;

    private Double totalCpuUser;

    private Double totalCpuSystem;

    private Double averageIo;

    private Double peakIo;

    private Double minIo;

    private Double averagePageFault;

    private Double peakPageFault;

    private Double minPageFault;

    /**
     * Each metric pairs a Trend object with a double[] series. Only the Trend getters carry a
     * marker, and that marker is for hashing only; the raw arrays are not compared.
     */
    private Trend cpuTrendsUser;

    private double[] cpuTrendUser;

    private Trend cpuTrendsSystem;

    private double[] cpuTrendSystem;

    private Trend memoryTrends;

    private double[] memoryTrend;

    private Trend ioTrends;

    private double[] ioTrend;

    private Trend pageFaultTrends;

    private double[] pageFaultTrend;

    private Double graphicsIntensityAverage;

    private Double graphicsIntensityPeak;

    private Double graphicsIntensityMin;

    /**
     * Graphics Intensity Time Series
     */
    private Trend graphicsIntensityTrends;

    /**
     * Graphics Intensity Time Series
     */
    private double[] graphicsIntensityTrend;

    /**
     * Desktop application this application belongs to.
     */
    private transient DesktopApplication desktopApplication;

    /**
     * Filled by setDesktopApplication from the application's id. It can also be set directly,
     * which leaves the transient desktopApplication reference unchanged.
     */
    private Integer desktopApplicationId;

    /**
     * These primitive flags default to false. Both getters are marked for equals and hashCode.
     */
    private boolean nonResponsive;

    private boolean thin;

    /**
     * The title of the hosting window.
     */
    private String windowTitle;

    /**
     * A primitive flag that defaults to false. Its getter is marked, so records that differ only
     * in this flag are not equal.
     */
    private boolean firstRecord;

    /**
     * The peak disk reads.
     */
    private Double peakReadIo;

    /**
     * The peak disk reads in operations per second.
     */
    private Double peakReadIops;

    /**
     * The min disk reads.
     */
    private Double minReadIo;

    /**
     * The min disk reads in operations per second.
     */
    private Double minReadIops;

    /**
     * The average disk reads.
     */
    private Double averageReadIo;

    /**
     * The average disk reads in ops per second.
     */
    private Double averageReadIops;

    /**
     * These raw read series have no annotated getters, so only the matching Trend fields affect
     * identity.
     */
    private double[] readIoTrend;

    private Trend readIoTrends;

    private double[] readIopsTrend;

    private Trend readIopsTrends;

    /**
     * The peak disk writes.
     */
    private Double peakWriteIo;

    /**
     * The peak disk writes in operations.
     */
    private Double peakWriteIops;

    /**
     * The min disk writes.
     */
    private Double minWriteIo;

    /**
     * The min disk write in operations.
     */
    private Double minWriteIops;

    /**
     * The average disk writes.
     */
    private Double averageWriteIo;

    /**
     * The average disk writes in ops per second.
     */
    private Double averageWriteIops;

    private double[] writeIoTrend;

    private Trend writeIoTrends;

    private double[] writeIopsTrend;

    private Trend writeIopsTrends;

    /**
     * Stored by reference. Comparison relies on the collection's own equals, so element order
     * matters for lists.
     */
    private Collection<ApplicationService> services;

    private String userOsId;

    /**
     * Command line arguments.
     */
    private String arguments;

    /**
     * Thread statistics
     */
    private GenericTotalAveragePeakStatistics threadStatistics;

    /**
     * Handle statistics
     */
    private GenericTotalAveragePeakStatistics handleStatistics;

    /**
     * The four network figures are in the mappable arrays, under the keys networkReadIo,
     * networkReadIops, networkWriteIo and networkWriteIops.
     */
    private GenericTotalAveragePeakStatistics networkReadIo;

    private GenericTotalAveragePeakStatistics networkReadIops;

    private GenericTotalAveragePeakStatistics networkWriteIo;

    private GenericTotalAveragePeakStatistics networkWriteIops;

    /**
     * The disk composites are marked for equality but do not appear in the mappable arrays. Adding
     * them there means updating both array methods at the same index.
     */
    private GenericTotalAveragePeakStatistics diskReadIo;

    private GenericTotalAveragePeakStatistics diskReadIops;

    private GenericTotalAveragePeakStatistics diskWriteIo;

    private GenericTotalAveragePeakStatistics diskWriteIops;

    /**
     * GPU load and the dedicated and shared GPU memory composites are mapped, under gpuLoad,
     * gpuDedMem and gpuShMem.
     */
    private GenericTotalAveragePeakStatistics gpuLoadStatistics;

    private GenericTotalAveragePeakStatistics gpuDedicatedMemoryStatistics;

    private GenericTotalAveragePeakStatistics gpuSharedMemoryStatistics;

    /**
     * The encode, decode and GPU memory composites have no equality markers and are not mapped.
     */
    private GenericTotalAveragePeakStatistics gpuEncodeStatistics;

    private GenericTotalAveragePeakStatistics gpuDecodeStatistics;

    private GenericTotalAveragePeakStatistics gpuMemoryStatistics;

    /**
     * These device detail collections are stored by reference. Their getters are unannotated, so
     * they do not affect identity.
     */
    private Collection<GpuDetails> gpuDetails;

    private Collection<NpuDetails> npuDetails;

    private GenericTotalAveragePeakStatistics npuLoadStatistics;

    private GenericTotalAveragePeakStatistics npuSharedMemoryStatistics;

    private GenericTotalAveragePeakStatistics npuDedicatedMemoryStatistics;

    /**
     * The session id, GPU PCI id and NPU device id are plain nullable values. None of them is part
     * of equality.
     */
    private String sessionId;

    private Long gpuPciId;

    private Long npuDeviceId;

    /**
     * Starts as null. addNetworkDetails creates an ArrayList here on first use.
     */
    private Collection<NetworkDetails> networkDetails;

    /**
     * Both memory composites are returned by getMappableValueStatistics, so MemoryStatistics must
     * be a subtype of AbstractTotalAveragePeakStatistics for that array initializer to compile.
     */
    private MemoryStatistics privateMemory;

    private MemoryStatistics sharedMemory;

    /**
     * Input delay figures stored as one composite. They are neither mapped nor compared.
     */
    private GenericTotalAveragePeakStatistics userInputDelayStatistics;

    private Integer exitCode;

    private String parentProcessName;

    private Integer parentProcessId;

    /**
     * These parent, spawner and file-write fields are stored as given, with no equality markers,
     * so they never distinguish two records.
     */
    private Collection<SpawnerProcess> spawners;

    private Collection<FileWriteDetail> fileWriteDetails;

    private ProcessType type;

    private String category;

    /**
     * Foreground time in whole seconds, as the name states. It is boxed, so null means it was not
     * measured.
     */
    private Integer totalForegroundTimeSec;

    public Integer getParentProcessId() {
        return parentProcessId;
    }

    public void setParentProcessId(final Integer parentProcessId) {
        this.parentProcessId = parentProcessId;
    }

    public String getParentProcessName() {
        return parentProcessName;
    }

    public void setParentProcessName(final String parentProcessName) {
        this.parentProcessName = parentProcessName;
    }

    public Collection<FileWriteDetail> getFileWriteDetails() {
        return fileWriteDetails;
    }

    public void setFileWriteDetails(final Collection<FileWriteDetail> fileWriteDetails) {
        this.fileWriteDetails = fileWriteDetails;
    }

    public Collection<SpawnerProcess> getSpawners() {
        return spawners;
    }

    public void setSpawners(final Collection<SpawnerProcess> spawners) {
        this.spawners = spawners;
    }

    public Integer getExitCode() {
        return exitCode;
    }

    public void setExitCode(final Integer exitCode) {
        this.exitCode = exitCode;
    }

    public GenericTotalAveragePeakStatistics getUserInputDelayStatistics() {
        return userInputDelayStatistics;
    }

    public void setUserInputDelayStatistics(final GenericTotalAveragePeakStatistics userInputDelayStatistics) {
        this.userInputDelayStatistics = userInputDelayStatistics;
    }

    public Integer getTotalForegroundTimeSec() {
        return totalForegroundTimeSec;
    }

    public void setTotalForegroundTimeSec(final Integer totalForegroundTimeSec) {
        this.totalForegroundTimeSec = totalForegroundTimeSec;
    }

    public Long getGpuPciId() {
        return gpuPciId;
    }

    public void setGpuPciId(final Long gpuPciId) {
        this.gpuPciId = gpuPciId;
    }

    public Long getNpuDeviceId() {
        return npuDeviceId;
    }

    public void setNpuDeviceId(final Long npuDeviceId) {
        this.npuDeviceId = npuDeviceId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(final String sessionId) {
        this.sessionId = sessionId;
    }

    public GenericTotalAveragePeakStatistics getGpuEncodeStatistics() {
        return gpuEncodeStatistics;
    }

    public void setGpuEncodeStatistics(final GenericTotalAveragePeakStatistics gpuEncodeStatistics) {
        this.gpuEncodeStatistics = gpuEncodeStatistics;
    }

    public GenericTotalAveragePeakStatistics getGpuDecodeStatistics() {
        return gpuDecodeStatistics;
    }

    public void setGpuDecodeStatistics(final GenericTotalAveragePeakStatistics gpuDecodeStatistics) {
        this.gpuDecodeStatistics = gpuDecodeStatistics;
    }

    public GenericTotalAveragePeakStatistics getGpuMemoryStatistics() {
        return gpuMemoryStatistics;
    }

    public void setGpuMemoryStatistics(final GenericTotalAveragePeakStatistics gpuMemoryStatistics) {
        this.gpuMemoryStatistics = gpuMemoryStatistics;
    }

    public GenericTotalAveragePeakStatistics getGpuLoadStatistics() {
        return gpuLoadStatistics;
    }

    public void setGpuLoadStatistics(final GenericTotalAveragePeakStatistics gpuLoadStatistics) {
        this.gpuLoadStatistics = gpuLoadStatistics;
    }

    public GenericTotalAveragePeakStatistics getGpuDedicatedMemoryStatistics() {
        return gpuDedicatedMemoryStatistics;
    }

    public void setGpuDedicatedMemoryStatistics(final GenericTotalAveragePeakStatistics gpuDedicatedMemoryStatistics) {
        this.gpuDedicatedMemoryStatistics = gpuDedicatedMemoryStatistics;
    }

    public GenericTotalAveragePeakStatistics getGpuSharedMemoryStatistics() {
        return gpuSharedMemoryStatistics;
    }

    public void setGpuSharedMemoryStatistics(final GenericTotalAveragePeakStatistics gpuSharedMemoryStatistics) {
        this.gpuSharedMemoryStatistics = gpuSharedMemoryStatistics;
    }

    /**
     * This composite feeds the mappable arrays under the key thread, at index 1.
     */
    @AffectsEquals
    @AffectsHashCode
    public GenericTotalAveragePeakStatistics getThreadStatistics() {
        return threadStatistics;
    }

    public void setThreadStatistics(final GenericTotalAveragePeakStatistics threadStatistics) {
        this.threadStatistics = threadStatistics;
    }

    /**
     * Mapped under the key handle, at index 0 of both mappable arrays.
     */
    @AffectsEquals
    @AffectsHashCode
    public GenericTotalAveragePeakStatistics getHandleStatistics() {
        return handleStatistics;
    }

    public void setHandleStatistics(final GenericTotalAveragePeakStatistics handleStatistics) {
        this.handleStatistics = handleStatistics;
    }

    @AffectsEquals
    @AffectsHashCode
    public GenericTotalAveragePeakStatistics getNetworkReadIo() {
        return networkReadIo;
    }

    public void setNetworkReadIo(final GenericTotalAveragePeakStatistics networkReadIo) {
        this.networkReadIo = networkReadIo;
    }

    @AffectsEquals
    @AffectsHashCode
    public GenericTotalAveragePeakStatistics getNetworkReadIops() {
        return networkReadIops;
    }

    public void setNetworkReadIops(final GenericTotalAveragePeakStatistics networkReadIops) {
        this.networkReadIops = networkReadIops;
    }

    @AffectsEquals
    @AffectsHashCode
    public GenericTotalAveragePeakStatistics getDiskReadIo() {
        return diskReadIo;
    }

    public void setDiskReadIo(final GenericTotalAveragePeakStatistics diskReadIo) {
        this.diskReadIo = diskReadIo;
    }

    @AffectsEquals
    @AffectsHashCode
    public GenericTotalAveragePeakStatistics getDiskReadIops() {
        return diskReadIops;
    }

    public void setDiskReadIops(final GenericTotalAveragePeakStatistics diskReadIops) {
        this.diskReadIops = diskReadIops;
    }

    @AffectsEquals
    @AffectsHashCode
    public GenericTotalAveragePeakStatistics getDiskWriteIo() {
        return diskWriteIo;
    }

    public void setDiskWriteIo(final GenericTotalAveragePeakStatistics diskWriteIo) {
        this.diskWriteIo = diskWriteIo;
    }

    @AffectsEquals
    @AffectsHashCode
    public GenericTotalAveragePeakStatistics getDiskWriteIops() {
        return diskWriteIops;
    }

    public void setDiskWriteIops(final GenericTotalAveragePeakStatistics diskWriteIops) {
        this.diskWriteIops = diskWriteIops;
    }

    @AffectsEquals
    @AffectsHashCode
    public GenericTotalAveragePeakStatistics getNetworkWriteIo() {
        return networkWriteIo;
    }

    public void setNetworkWriteIo(final GenericTotalAveragePeakStatistics networkWriteIo) {
        this.networkWriteIo = networkWriteIo;
    }

    @AffectsEquals
    @AffectsHashCode
    public GenericTotalAveragePeakStatistics getNetworkWriteIops() {
        return networkWriteIops;
    }

    public void setNetworkWriteIops(final GenericTotalAveragePeakStatistics networkWriteIops) {
        this.networkWriteIops = networkWriteIops;
    }

    /**
     * Exposes the stored ownerName under a user-oriented name. A null ownerName yields null even
     * when an owner object is set.
     */
    public String getUserName() {
        return getOwnerName();
    }

    /**
     * Returns null when no owner object is attached, for example after Java deserialization,
     * because owner is transient. Otherwise it returns the owner's uid.
     */
    public Integer getUserUid() {
        return getOwner() != null ? getOwner().getUid() : null;
    }

    /**
     * Returns the stored ownerId. This still works after deserialization, when only the id
     * remains.
     */
    public Integer getUserId() {
        return getOwnerId();
    }

    /**
     * Satisfies a supertype contract by returning the transient owner reference. It may be null.
     */
    @Override
    public User getUser() {
        return getOwner();
    }

    /**
     * Widens nothing and adds nothing beyond the superclass clone. The collections, arrays, Dates
     * and composite objects held here are not deep-copied by this method.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public Integer getOwnerId() {
        return ownerId;
    }

    /**
     * Setting only the id leaves any attached owner object untouched, so the two can disagree
     * unless setOwner is used.
     */
    public void setOwnerId(Integer ownerId) {
        this.ownerId = ownerId;
    }

    public Integer getDesktopApplicationId() {
        return desktopApplicationId;
    }

    /**
     * Like setOwnerId, this sets only the id and leaves desktopApplication as it was.
     */
    public void setDesktopApplicationId(Integer desktopApplicationId) {
        this.desktopApplicationId = desktopApplicationId;
    }

    @AffectsEquals
    @AffectsHashCode
    public String getArguments() {
        return arguments;
    }

    public void setArguments(String arguments) {
        this.arguments = arguments;
    }

    @AffectsEquals
    @AffectsHashCode
    public String getUserOsId() {
        return userOsId;
    }

    public void setUserOsId(String userOsId) {
        this.userOsId = userOsId;
    }

    /**
     * Compared and hashed through the collection itself. Two records with the same services in a
     * different list order may compare unequal.
     */
    @AffectsEquals
    @AffectsHashCode
    public Collection<ApplicationService> getServices() {
        return services;
    }

    public void setServices(Collection<ApplicationService> services) {
        this.services = services;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getPeakReadIo() {
        return peakReadIo;
    }

    public void setPeakReadIo(Double peakReadIo) {
        this.peakReadIo = peakReadIo;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getPeakReadIops() {
        return peakReadIops;
    }

    public void setPeakReadIops(Double peakReadIops) {
        this.peakReadIops = peakReadIops;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getMinReadIo() {
        return minReadIo;
    }

    public void setMinReadIo(Double minReadIo) {
        this.minReadIo = minReadIo;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getMinReadIops() {
        return minReadIops;
    }

    public void setMinReadIops(Double minReadIops) {
        this.minReadIops = minReadIops;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getAverageReadIo() {
        return averageReadIo;
    }

    public void setAverageReadIo(Double averageReadIo) {
        this.averageReadIo = averageReadIo;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getAverageReadIops() {
        return averageReadIops;
    }

    public void setAverageReadIops(Double averageReadIops) {
        this.averageReadIops = averageReadIops;
    }

    @AffectsEquals
    @AffectsHashCode
    public Trend getReadIoTrends() {
        return readIoTrends;
    }

    public void setReadIoTrends(Trend readIoTrends) {
        this.readIoTrends = readIoTrends;
    }

    /**
     * Returns the stored array itself, so callers that modify it change this record's series.
     */
    public double[] getReadIoTrend() {
        return readIoTrend;
    }

    public void setReadIoTrend(double[] readIoTrend) {
        this.readIoTrend = readIoTrend;
    }

    @AffectsEquals
    @AffectsHashCode
    public Trend getReadIopsTrends() {
        return readIopsTrends;
    }

    public void setReadIopsTrends(Trend readIopsTrends) {
        this.readIopsTrends = readIopsTrends;
    }

    public double[] getReadIopsTrend() {
        return readIopsTrend;
    }

    public void setReadIopsTrend(double[] readIopsTrend) {
        this.readIopsTrend = readIopsTrend;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getPeakWriteIo() {
        return peakWriteIo;
    }

    public void setPeakWriteIo(Double peakWriteIo) {
        this.peakWriteIo = peakWriteIo;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getPeakWriteIops() {
        return peakWriteIops;
    }

    public void setPeakWriteIops(Double peakWriteIops) {
        this.peakWriteIops = peakWriteIops;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getMinWriteIo() {
        return minWriteIo;
    }

    public void setMinWriteIo(Double minWriteIo) {
        this.minWriteIo = minWriteIo;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getMinWriteIops() {
        return minWriteIops;
    }

    public void setMinWriteIops(Double minWriteIops) {
        this.minWriteIops = minWriteIops;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getAverageWriteIo() {
        return averageWriteIo;
    }

    public void setAverageWriteIo(Double averageWriteIo) {
        this.averageWriteIo = averageWriteIo;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getAverageWriteIops() {
        return averageWriteIops;
    }

    public void setAverageWriteIops(Double averageWriteIops) {
        this.averageWriteIops = averageWriteIops;
    }

    @AffectsEquals
    @AffectsHashCode
    public Trend getWriteIoTrends() {
        return writeIoTrends;
    }

    public void setWriteIoTrends(Trend writeIoTrends) {
        this.writeIoTrends = writeIoTrends;
    }

    public double[] getWriteIoTrend() {
        return writeIoTrend;
    }

    public void setWriteIoTrend(double[] writeIoTrend) {
        this.writeIoTrend = writeIoTrend;
    }

    @AffectsEquals
    @AffectsHashCode
    public Trend getWriteIopsTrends() {
        return writeIopsTrends;
    }

    public void setWriteIopsTrends(Trend writeIopsTrends) {
        this.writeIopsTrends = writeIopsTrends;
    }

    public double[] getWriteIopsTrend() {
        return writeIopsTrend;
    }

    public void setWriteIopsTrend(double[] writeIopsTrend) {
        this.writeIopsTrend = writeIopsTrend;
    }

    @AffectsEquals
    @AffectsHashCode
    public boolean isFirstRecord() {
        return firstRecord;
    }

    public void setFirstRecord(boolean firstRecord) {
        this.firstRecord = firstRecord;
    }

    @AffectsEquals
    @AffectsHashCode
    public String getWindowTitle() {
        return windowTitle;
    }

    public void setWindowTitle(String windowTitle) {
        this.windowTitle = windowTitle;
    }

    @AffectsEquals
    @AffectsHashCode
    public boolean isThin() {
        return thin;
    }

    public void setThin(boolean thin) {
        this.thin = thin;
    }

    @AffectsEquals
    @AffectsHashCode
    public boolean isNonResponsive() {
        return nonResponsive;
    }

    public void setNonResponsive(boolean nonResponsive) {
        this.nonResponsive = nonResponsive;
    }

    public DesktopApplication getDesktopApplication() {
        return desktopApplication;
    }

    public void setDesktopApplication(DesktopApplication desktopApplication) {
        this.desktopApplication = desktopApplication;
        // The cast requires the application's id to be an Integer at run time, otherwise a
        // ClassCastException is thrown. A null application clears the id to null.
        this.setDesktopApplicationId(desktopApplication != null ? (Integer) desktopApplication.getId() : null);
    }

    @AffectsEquals
    @AffectsHashCode
    public StatisticUnit getCpuTimeUnit() {
        return cpuTimeUnit;
    }

    public void setCpuTimeUnit(StatisticUnit cpuTimeUnit) {
        this.cpuTimeUnit = cpuTimeUnit;
    }

    @AffectsEquals
    @AffectsHashCode
    public String getPath() {
        return path;
    }

    /**
     * Derived on each call rather than stored. With a null path it returns null; otherwise the
     * path goes through DesktopApplication.formatProcessName.
     */
    public String getProcessName() {
        return getPath() != null ? DesktopApplication.formatProcessName(getPath()) : null;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getGraphicsIntensityAverage() {
        return graphicsIntensityAverage;
    }

    public void setGraphicsIntensityAverage(Double graphicsIntensityAverage) {
        this.graphicsIntensityAverage = graphicsIntensityAverage;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getGraphicsIntensityPeak() {
        return graphicsIntensityPeak;
    }

    public void setGraphicsIntensityPeak(Double graphicsIntensityPeak) {
        this.graphicsIntensityPeak = graphicsIntensityPeak;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getGraphicsIntensityMin() {
        return graphicsIntensityMin;
    }

    public void setGraphicsIntensityMin(Double graphicsIntensityMin) {
        this.graphicsIntensityMin = graphicsIntensityMin;
    }

    /**
     * Carries only the hash marker, so it contributes to hashCode but equals does not consider it.
     */
    @AffectsHashCode
    public Trend getGraphicsIntensityTrends() {
        return graphicsIntensityTrends;
    }

    public void setGraphicsIntensityTrends(Trend graphicsIntensityTrends) {
        this.graphicsIntensityTrends = graphicsIntensityTrends;
    }

    public double[] getGraphicsIntensityTrend() {
        return graphicsIntensityTrend;
    }

    public void setGraphicsIntensityTrend(double[] graphicsIntensityTrend) {
        this.graphicsIntensityTrend = graphicsIntensityTrend;
    }

    /**
     * The user CPU Trend contributes to hashing only. Its raw array counterpart has no marker.
     */
    @AffectsHashCode
    public Trend getUserCpuTrends() {
        return cpuTrendsUser;
    }

    public void setUserCpuTrends(Trend cpuTrends) {
        this.cpuTrendsUser = cpuTrends;
    }

    public double[] getUserCpuTrend() {
        return cpuTrendUser;
    }

    public void setUserCpuTrend(double[] cpuTrend) {
        this.cpuTrendUser = cpuTrend;
    }

    @AffectsHashCode
    public Trend getSystemCpuTrends() {
        return cpuTrendsSystem;
    }

    public void setSystemCpuTrends(Trend cpuTrends) {
        this.cpuTrendsSystem = cpuTrends;
    }

    public double[] getSystemCpuTrend() {
        return cpuTrendSystem;
    }

    public void setSystemCpuTrend(double[] cpuTrend) {
        this.cpuTrendSystem = cpuTrend;
    }

    @AffectsHashCode
    public Trend getMemoryTrends() {
        return memoryTrends;
    }

    public void setMemoryTrends(Trend memoryTrends) {
        this.memoryTrends = memoryTrends;
    }

    public double[] getMemoryTrend() {
        return memoryTrend;
    }

    public void setMemoryTrend(double[] memoryTrend) {
        this.memoryTrend = memoryTrend;
    }

    @AffectsHashCode
    public Trend getIoTrends() {
        return ioTrends;
    }

    public void setIoTrends(Trend ioTrends) {
        this.ioTrends = ioTrends;
    }

    public double[] getIoTrend() {
        return ioTrend;
    }

    public void setIoTrend(double[] ioTrend) {
        this.ioTrend = ioTrend;
    }

    @AffectsHashCode
    public Trend getPageFaultTrends() {
        return pageFaultTrends;
    }

    public void setPageFaultTrends(Trend pageFaultTrends) {
        this.pageFaultTrends = pageFaultTrends;
    }

    public double[] getPageFaultTrend() {
        return pageFaultTrend;
    }

    public void setPageFaultTrend(double[] pageFaultTrend) {
        this.pageFaultTrend = pageFaultTrend;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getAveragePageFault() {
        return averagePageFault;
    }

    public void setAveragePageFault(Double averagePageFault) {
        this.averagePageFault = averagePageFault;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getPeakPageFault() {
        return peakPageFault;
    }

    public void setPeakPageFault(Double peakPageFault) {
        this.peakPageFault = peakPageFault;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getMinPageFault() {
        return minPageFault;
    }

    public void setMinPageFault(Double minPageFault) {
        this.minPageFault = minPageFault;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getAverageIo() {
        return averageIo;
    }

    public void setAverageIo(Double averageIo) {
        this.averageIo = averageIo;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getPeakIo() {
        return peakIo;
    }

    public void setPeakIo(Double peakIo) {
        this.peakIo = peakIo;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getMinIo() {
        return minIo;
    }

    public void setMinIo(Double minIo) {
        this.minIo = minIo;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getUserAverageCpu() {
        return averageCpuUser;
    }

    public void setUserAverageCpu(Double averageCpu) {
        this.averageCpuUser = averageCpu;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getSystemAverageCpu() {
        return averageCpuSystem;
    }

    public void setSystemAverageCpu(Double averageCpu) {
        this.averageCpuSystem = averageCpu;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getUserPeakCpu() {
        return peakCpuUser;
    }

    public void setUserPeakCpu(Double peakCpu) {
        this.peakCpuUser = peakCpu;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getSystemPeakCpu() {
        return peakCpuSystem;
    }

    public void setSystemPeakCpu(Double peakCpu) {
        this.peakCpuSystem = peakCpu;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getUserMinCpu() {
        return minCpuUser;
    }

    public void setUserMinCpu(Double minCpu) {
        this.minCpuUser = minCpu;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getSystemMinCpu() {
        return minCpuSystem;
    }

    public void setSystemMinCpu(Double minCpu) {
        this.minCpuSystem = minCpu;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getUserTotalCpu() {
        return totalCpuUser;
    }

    public void setUserTotalCpu(Double totalCpu) {
        this.totalCpuUser = totalCpu;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getSystemTotalCpu() {
        return totalCpuSystem;
    }

    public void setSystemTotalCpu(Double totalCpu) {
        this.totalCpuSystem = totalCpu;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getAverageMemory() {
        return averageMemory;
    }

    public void setAverageMemory(Double averageMemory) {
        this.averageMemory = averageMemory;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getPeakMemory() {
        return peakMemory;
    }

    public void setPeakMemory(Double peakMemory) {
        this.peakMemory = peakMemory;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getMinMemory() {
        return minMemory;
    }

    public void setMinMemory(Double minMemory) {
        this.minMemory = minMemory;
    }

    @AffectsEquals
    @AffectsHashCode
    public StatisticUnit getMemoryUnit() {
        return memoryUnit;
    }

    public void setMemoryUnit(StatisticUnit memoryUnit) {
        this.memoryUnit = memoryUnit;
    }

    @AffectsEquals
    @AffectsHashCode
    public StatisticUnit getIoUnit() {
        return ioUnit;
    }

    public void setIoUnit(StatisticUnit ioUnit) {
        this.ioUnit = ioUnit;
    }

    @AffectsEquals
    @AffectsHashCode
    public StatisticUnit getCpuUnit() {
        return cpuUnit;
    }

    public void setCpuUnit(StatisticUnit cpuUnit) {
        this.cpuUnit = cpuUnit;
    }

    @AffectsEquals
    @AffectsHashCode
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Delegates to an ObjectUtil helper that receives this object and the other object. The
     * annotated getters are what a maintainer edits to change which properties decide equality.
     */
    @Override
    public boolean equals(final Object obj) {
        return ObjectUtil.equalsViaAnnotations(this, obj);
    }

    /**
     * Delegates to the matching ObjectUtil helper. Getters marked only for hashing, such as the
     * Trend ones, take part here as well.
     */
    @Override
    public int hashCode() {
        return ObjectUtil.hashCodeViaAnnotations(this);
    }

    @Override
    public String toString() {
        // ObjectUtil.toString can throw checked reflection exceptions. In that case the
        // exception's localized message is returned instead, which may be null when the exception
        // has no message.
        String strValue = null;
        try {
            strValue = ObjectUtil.toString(this);
        }
        catch (final InvocationTargetException e) {
            strValue = e.getLocalizedMessage();
        }
        catch (final IllegalAccessException e) {
            strValue = e.getLocalizedMessage();
        }
        return strValue;
    }

    @AffectsEquals
    @AffectsHashCode
    public Integer getPid() {
        return pid;
    }

    public void setPid(Integer pid) {
        this.pid = pid;
    }

    @AffectsEquals
    @AffectsHashCode
    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    @AffectsEquals
    @AffectsHashCode
    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    @AffectsEquals
    @AffectsHashCode
    public Long getLaunchDelayMs() {
        return launchDelayMs;
    }

    public void setLaunchDelayMs(Long launchDelayMs) {
        this.launchDelayMs = launchDelayMs;
    }

    /**
     * JAXB marshals this property through UserAdapter rather than as a full User. The field is
     * transient, so Java serialization drops it while ownerId remains.
     */
    @AffectsEquals
    @AffectsHashCode
    @XmlJavaTypeAdapter(value = UserAdapter.class)
    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
        // Keeps ownerId consistent with the object. A User whose id is 42 sets ownerId to 42, and
        // null clears both; ownerName is not touched.
        setOwnerId(owner != null ? Integer.valueOf(owner.getId()) : null);
    }

    @AffectsEquals
    @AffectsHashCode
    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    /**
     * Not marked for equality or hashing, unlike most scalar getters.
     */
    public boolean isElevated() {
        return elevated;
    }

    public void setElevated(boolean elevated) {
        this.elevated = elevated;
    }

    @AffectsEquals
    @AffectsHashCode
    public Collection<NetworkDetails> getNetworkDetails() {
        return networkDetails;
    }

    public void setNetworkDetails(Collection<NetworkDetails> networkDetails) {
        this.networkDetails = networkDetails;
    }

    /**
     * Appends to whatever collection is currently held. A collection passed to setNetworkDetails
     * must therefore support add, and a null argument is stored as a null element.
     */
    public void addNetworkDetails(NetworkDetails networkDetails) {
        if (this.networkDetails == null) {
            // Lazy creation means the first call on a fresh record turns a null collection into a
            // list holding one element.
            this.networkDetails = new ArrayList<>();
        }
        this.networkDetails.add(networkDetails);
    }

    public MemoryStatistics getPrivateMemory() {
        return privateMemory;
    }

    public void setPrivateMemory(MemoryStatistics privateMemory) {
        this.privateMemory = privateMemory;
    }

    public MemoryStatistics getSharedMemory() {
        return sharedMemory;
    }

    public void setSharedMemory(MemoryStatistics sharedMemory) {
        this.sharedMemory = sharedMemory;
    }

    /**
     * Returns a new array of eleven keys on each call. The order must match
     * getMappableValueStatistics position by position; for example, index 9 is sharedMem, which
     * pairs with getSharedMemory.
     */
    protected String[] getMappableValueKeys() {
        return new String[]{"handle", "thread", "networkReadIo", "networkReadIops", "networkWriteIo", "networkWriteIops", "gpuLoad", "gpuDedMem", "gpuShMem", "sharedMem", "privateMem"};
    }

    protected AbstractTotalAveragePeakStatistics[] getMappableValueStatistics() {
        // Eleven entries, aligned with the keys: handle, thread, the four network figures, the
        // three GPU figures, then shared and private memory. Unset statistics appear as null
        // entries rather than shortening the array.
        return new AbstractTotalAveragePeakStatistics[]{getHandleStatistics(), getThreadStatistics(), getNetworkReadIo(), getNetworkReadIops(),
                getNetworkWriteIo(), getNetworkWriteIops(), getGpuLoadStatistics(), getGpuDedicatedMemoryStatistics(), getGpuSharedMemoryStatistics(),
                getSharedMemory(), getPrivateMemory()};
    }

    public ProcessType getType() {
        return type;
    }

    public void setType(final ProcessType type) {
        this.type = type;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(final String category) {
        this.category = category;
    }

    /**
     * The GPU and NPU detail collections are returned by reference, and a collection that was
     * never set is null.
     */
    public Collection<GpuDetails> getGpuDetails() {
        return gpuDetails;
    }

    public void setGpuDetails(final Collection<GpuDetails> gpuDetails) {
        this.gpuDetails = gpuDetails;
    }

    public Collection<NpuDetails> getNpuDetails() {
        return npuDetails;
    }

    public void setNpuDetails(final Collection<NpuDetails> npuDetails) {
        this.npuDetails = npuDetails;
    }

    /**
     * The NPU composites are stored plainly. They are not mapped or compared, unlike the GPU load
     * and GPU memory composites.
     */
    public GenericTotalAveragePeakStatistics getNpuLoadStatistics() {
        return npuLoadStatistics;
    }

    public void setNpuLoadStatistics(final GenericTotalAveragePeakStatistics npuLoadStatistics) {
        this.npuLoadStatistics = npuLoadStatistics;
    }

    public GenericTotalAveragePeakStatistics getNpuSharedMemoryStatistics() {
        return npuSharedMemoryStatistics;
    }

    public void setNpuSharedMemoryStatistics(final GenericTotalAveragePeakStatistics npuSharedMemoryStatistics) {
        this.npuSharedMemoryStatistics = npuSharedMemoryStatistics;
    }

    public GenericTotalAveragePeakStatistics getNpuDedicatedMemoryStatistics() {
        return npuDedicatedMemoryStatistics;
    }

    public void setNpuDedicatedMemoryStatistics(final GenericTotalAveragePeakStatistics npuDedicatedMemoryStatistics) {
        this.npuDedicatedMemoryStatistics = npuDedicatedMemoryStatistics;
    }
}
