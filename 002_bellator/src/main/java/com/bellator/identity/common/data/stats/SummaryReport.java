/*
 * Holds one report's measurements as plain fields: CPU, memory, disk, network, power, peripheral
 * and event collections, plus a start and end date. Each field has a matching getter and setter
 * with no validation or defaults, so anything never set reads as null. Setters keep the caller's
 * object, array or collection reference as given. The only link between fields is setNode, which
 * copies the node's id into nodeId. toString builds its text through ObjectUtil.toString. The two
 * mappable overrides hand the superclass a key array and a statistics array whose entries line up
 * by position.
 */
package com.bellator.identity.common.data.stats;

import com.bellator.common.util.ObjectUtil;
import com.bellator.identity.common.data.Location;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.OsEvent;
import com.bellator.identity.common.data.ProcessMonitorLog;
import com.bellator.identity.common.data.ProcessMonitorLogSummary;
import com.bellator.identity.common.data.User;
import com.bellator.identity.common.data.UserAccount;
import com.bellator.identity.common.data.jaxb.adapters.NodeAdapter;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlTransient
public class SummaryReport extends AbstractMappableStatistics {

    /**
     * Changing this value makes Java deserialization of reports serialized under the old value
     * fail with InvalidClassException, so leave it unless the serialized form is meant to break.
     */
    private static final long serialVersionUID = 4814654155194951455L;

    /**
     * Transient keeps the Node out of Java serialization, so a deserialized report has a null
     * node. The nodeId field, filled alongside it by setNode, still carries the id.
     */
    private transient Node node;
    /**
     * Stored apart from node so the id outlives a dropped node. setNode writes it, but calling
     * setNodeId directly afterwards can leave it different from node.getId().
     */
    private Integer nodeId;
    private Date startDate;
    private Date endDate;
    /**
     * The user, system and I/O-wait fields share the CpuStatistics type, so which one a caller
     * fills depends only on the setter it picks.
     */
    private CpuStatistics userCpuStatistics;
    private CpuStatistics systemCpuStatistics;
    private CpuStatistics ioWaitStatistics;
    private QueueStatistics cpuQueueStatistics;
    private ContextSwitchStatistics cpuContextSwitchStatistics;
    private MemoryStatistics memoryStatistics;
    private MemoryStatistics memoryCacheStatistics;
    private SwapStatistics swapStatistics;
    /**
     * Collection fields hold exactly what their setters were given, which may be null, empty or
     * hold duplicates. Nothing here copies, sorts or filters them.
     */
    private Collection<LoginStatistics> loginStatistics;
    private Collection<DiskStatistics> diskStatistics;
    /**
     * Shares the DiskStatistics element type with diskStatistics, so both lists can hold the same
     * kind of entry. Only the setter used decides which field receives a list.
     */
    private Collection<DiskStatistics> physicalDiskStatistics;
    private Collection<ApplicationStatistics> applicationStatistics;
    private Collection<NetworkStatistics> networkStatistics;
    private Collection<PingStatistics> pingStatistics;
    private Collection<UserFolderStatistics> userFolderStatistics;
    private Collection<GpuStatistics> gpuStatistics;
    private Collection<NpuStatistics> npuStatistics;
    /**
     * Boxed Float, Double and Integer fields stay null until set. Callers can therefore tell "not
     * recorded" apart from a recorded 0, whereas a primitive would default to 0.
     */
    private Float averageCenterNetworkResponseTime;
    private Float averageIncomingNetworkResponseTime;
    private Double vdiFitOverallRating;
    private Double vdiFitXAxisRating;
    private Double vdiFitYAxisRating;
    private Double vdiUxOverallRating;
    private Double vdiUxXAxisRating;
    private Double vdiUxYAxisRating;
    private Integer incompleteConnectionCount;
    private Collection<DisplayProtocolStatistics> displayProtocolStatistics;
    private Collection<String> errors;
    private Collection<BrowserStatistics<User>> browserStatistics;
    private Float bootDelayMs;
    private Date bootTime;
    /**
     * A primitive array, stored and returned by reference. Writing into the array a caller
     * receives changes this report's contents.
     */
    private int[] serverRoleIds;
    private Collection<TracerouteStatistic> tracerouteStatistics;
    /**
     * Stored as given. Keys, values and iteration order are whatever the supplied Map
     * implementation provides.
     */
    private Map<String, String> detailsMap;
    private PowerStatistics powerStatistics;
    private Collection<OsEvent> osEvents;
    private Collection<ProcessMonitorLog> processMonitorLogs;
    private Collection<ProcessMonitorLogSummary> processMonitorLogSummarys;
    private Collection<WifiStatistics> wifiStatistics;
    private BatteryStatistics batteryStatistics;
    private Collection<FanStatistics> fanStatistics;
    private MachineHealthStatistics machineHealthStatistics;
    private TemperatureStatistics cpuTemperatureStatistics;

    private Location location;
    private Collection<UserAccount> localAccounts;

    /**
     * Declared as a List, unlike the other collections, so callers can index it in the order
     * supplied. Nothing here sorts it or checks it against startDate and endDate.
     */
    private List<Date> sampleTimes;

    private SpeedTestStatistics speedTestStatistics;

    private Collection<DexStatistics> dexStatistics;

    private Collection<ProfileDiskStatistics> profileDiskStatistics;


    public SpeedTestStatistics getSpeedTestStatistics() {
        return speedTestStatistics;
    }

    public void setSpeedTestStatistics(SpeedTestStatistics speedTestStatistics) {
        this.speedTestStatistics = speedTestStatistics;
    }

    public List<Date> getSampleTimes() {
        return sampleTimes;
    }

    public void setSampleTimes(List<Date> sampleTimes) {
        this.sampleTimes = sampleTimes;
    }

    public Collection<UserAccount> getLocalAccounts() {
        return localAccounts;
    }

    public void setLocalAccounts(Collection<UserAccount> localAccounts) {
        this.localAccounts = localAccounts;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public TemperatureStatistics getCpuTemperatureStatistics() {
        return cpuTemperatureStatistics;
    }

    public void setCpuTemperatureStatistics(TemperatureStatistics cpuTemperatureStatistics) {
        this.cpuTemperatureStatistics = cpuTemperatureStatistics;
    }

    public MachineHealthStatistics getMachineHealthStatistics() {
        return machineHealthStatistics;
    }

    public void setMachineHealthStatistics(
            MachineHealthStatistics machineHealthStatistics) {
        this.machineHealthStatistics = machineHealthStatistics;
    }

    public BatteryStatistics getBatteryStatistics() {
        return batteryStatistics;
    }

    public void setBatteryStatistics(BatteryStatistics batteryStatistics) {
        this.batteryStatistics = batteryStatistics;
    }

    public Collection<FanStatistics> getFanStatistics() {
        return fanStatistics;
    }

    public void setFanStatistics(Collection<FanStatistics> fanStatistics) {
        this.fanStatistics = fanStatistics;
    }

    public Collection<ProcessMonitorLog> getProcessMonitorLogs() {
        return processMonitorLogs;
    }

    public void setProcessMonitorLogs(
            Collection<ProcessMonitorLog> processMonitorLogs) {
        this.processMonitorLogs = processMonitorLogs;
    }

    public Collection<ProcessMonitorLogSummary> getProcessMonitorLogSummarys() {
        return processMonitorLogSummarys;
    }

    public void setProcessMonitorLogSummarys(
            Collection<ProcessMonitorLogSummary> processMonitorLogSummarys) {
        this.processMonitorLogSummarys = processMonitorLogSummarys;
    }

    public Collection<OsEvent> getOsEvents() {
        return osEvents;
    }

    public void setOsEvents(Collection<OsEvent> osEvents) {
        this.osEvents = osEvents;
    }

    public PowerStatistics getPowerStatistics() {
        return powerStatistics;
    }

    public void setPowerStatistics(PowerStatistics powerStatistics) {
        this.powerStatistics = powerStatistics;
    }

    public Map<String, String> getDetailsMap() {
        return detailsMap;
    }

    public void setDetailsMap(Map<String, String> detailsMap) {
        this.detailsMap = detailsMap;
    }

    public Collection<TracerouteStatistic> getTracerouteStatistics() {
        return tracerouteStatistics;
    }

    public void setTracerouteStatistics(Collection<TracerouteStatistic> tracerouteStatistics) {
        this.tracerouteStatistics = tracerouteStatistics;
    }

    /**
     * Returns the stored array itself, not a copy. A caller that changes an element, for example
     * setting index 0 to another id, changes the report for every other reader.
     */
    public int[] getServerRoleIds() {
        return serverRoleIds;
    }

    /**
     * Accepts null and keeps the caller's array, so later writes by the caller to that array are
     * visible through the getter.
     */
    public void setServerRoleIds(int[] serverRoleIds) {
        this.serverRoleIds = serverRoleIds;
    }

    public Float getBootDelayMs() {
        return bootDelayMs;
    }

    public void setBootDelayMs(Float bootDelayMs) {
        this.bootDelayMs = bootDelayMs;
    }

    public Date getBootTime() {
        return bootTime;
    }

    public void setBootTime(Date bootTime) {
        this.bootTime = bootTime;
    }

    public Integer getNodeId() {
        return nodeId;
    }

    public void setNodeId(Integer nodeId) {
        this.nodeId = nodeId;
    }

    public Collection<String> getErrors() {
        return errors;
    }

    public void setErrors(Collection<String> errors) {
        this.errors = errors;
    }

    public Collection<DisplayProtocolStatistics> getDisplayProtocolStatistics() {
        return displayProtocolStatistics;
    }

    public void setDisplayProtocolStatistics(
            Collection<DisplayProtocolStatistics> displayProtocolStatistics) {
        this.displayProtocolStatistics = displayProtocolStatistics;
    }

    public Collection<BrowserStatistics<User>> getBrowserStatistics() {
        return browserStatistics;
    }

    public void setBrowserStatistics(
            Collection<BrowserStatistics<User>> browserStatistics) {
        this.browserStatistics = browserStatistics;
    }

    public CpuStatistics getIoWaitStatistics() {
        return ioWaitStatistics;
    }

    public void setIoWaitStatistics(CpuStatistics ioWaitStatistics) {
        this.ioWaitStatistics = ioWaitStatistics;
    }

    public Collection<GpuStatistics> getGpuStatistics() {
        return gpuStatistics;
    }

    public void setGpuStatistics(Collection<GpuStatistics> gpuStatistics) {
        this.gpuStatistics = gpuStatistics;
    }

    public Collection<NpuStatistics> getNpuStatistics() {
        return npuStatistics;
    }

    public void setNpuStatistics(Collection<NpuStatistics> npuStatistics) {
        this.npuStatistics = npuStatistics;
    }

    public ContextSwitchStatistics getCpuContextSwitchStatistics() {
        return cpuContextSwitchStatistics;
    }

    public void setCpuContextSwitchStatistics(
            ContextSwitchStatistics cpuContextSwitchStatistics) {
        this.cpuContextSwitchStatistics = cpuContextSwitchStatistics;
    }

    public Integer getIncompleteConnectionCount() {
        return incompleteConnectionCount;
    }

    public void setIncompleteConnectionCount(
            Integer incompleteConnectionCount) {
        this.incompleteConnectionCount = incompleteConnectionCount;
    }

    public Double getVdiFitOverallRating() {
        return vdiFitOverallRating;
    }

    public void setVdiFitOverallRating(Double vdiFitOverallRating) {
        this.vdiFitOverallRating = vdiFitOverallRating;
    }

    public Double getVdiFitXAxisRating() {
        return vdiFitXAxisRating;
    }

    public void setVdiFitXAxisRating(Double vdiFitXAxisRating) {
        this.vdiFitXAxisRating = vdiFitXAxisRating;
    }

    public Double getVdiFitYAxisRating() {
        return vdiFitYAxisRating;
    }

    public void setVdiFitYAxisRating(Double vdiFitYAxisRating) {
        this.vdiFitYAxisRating = vdiFitYAxisRating;
    }

    public Double getVdiUxOverallRating() {
        return vdiUxOverallRating;
    }

    public void setVdiUxOverallRating(Double vdiUxOverallRating) {
        this.vdiUxOverallRating = vdiUxOverallRating;
    }

    public Double getVdiUxXAxisRating() {
        return vdiUxXAxisRating;
    }

    public void setVdiUxXAxisRating(Double vdiUxXAxisRating) {
        this.vdiUxXAxisRating = vdiUxXAxisRating;
    }

    public Double getVdiUxYAxisRating() {
        return vdiUxYAxisRating;
    }

    public void setVdiUxYAxisRating(Double vdiUxYAxisRating) {
        this.vdiUxYAxisRating = vdiUxYAxisRating;
    }

    public QueueStatistics getCpuQueueStatistics() {
        return cpuQueueStatistics;
    }

    public void setCpuQueueStatistics(QueueStatistics cpuQueueStatistics) {
        this.cpuQueueStatistics = cpuQueueStatistics;
    }

    public Float getAverageIncomingNetworkResponseTime() {
        return averageIncomingNetworkResponseTime;
    }

    public void setAverageIncomingNetworkResponseTime(
            Float averageIncomingNetworkResponseTime) {
        this.averageIncomingNetworkResponseTime = averageIncomingNetworkResponseTime;
    }

    public Float getAverageCenterNetworkResponseTime() {
        return averageCenterNetworkResponseTime;
    }

    public void setAverageCenterNetworkResponseTime(
            Float averageCenterNetworkResponseTime) {
        this.averageCenterNetworkResponseTime = averageCenterNetworkResponseTime;
    }

    public Collection<NetworkStatistics> getNetworkStatistics() {
        return networkStatistics;
    }

    public void setNetworkStatistics(
            Collection<NetworkStatistics> networkStatistics) {
        this.networkStatistics = networkStatistics;
    }

    public Collection<ApplicationStatistics> getApplicationStatistics() {
        return applicationStatistics;
    }

    public void setApplicationStatistics(
            Collection<ApplicationStatistics> applicationStatistics) {
        this.applicationStatistics = applicationStatistics;
    }

    public Collection<DiskStatistics> getDiskStatistics() {
        return diskStatistics;
    }

    public void setDiskStatistics(Collection<DiskStatistics> diskStatistics) {
        this.diskStatistics = diskStatistics;
    }

    public Collection<DiskStatistics> getPhysicalDiskStatistics() {
        return physicalDiskStatistics;
    }

    /**
     * The parameter is named diskStatistics, but the value goes into physicalDiskStatistics. The
     * diskStatistics field is left unchanged.
     */
    public void setPhysicalDiskStatistics(
            Collection<DiskStatistics> diskStatistics) {
        this.physicalDiskStatistics = diskStatistics;
    }

    public CpuStatistics getUserCpuStatistics() {
        return userCpuStatistics;
    }

    /**
     * Takes a generic CpuStatistics, so passing system or I/O-wait data here files it under the
     * user CPU field without complaint.
     */
    public void setUserCpuStatistics(CpuStatistics cpuStatistics) {
        this.userCpuStatistics = cpuStatistics;
    }

    public CpuStatistics getSystemCpuStatistics() {
        return systemCpuStatistics;
    }

    public void setSystemCpuStatistics(CpuStatistics cpuStatistics) {
        this.systemCpuStatistics = cpuStatistics;
    }

    public MemoryStatistics getMemoryStatistics() {
        return memoryStatistics;
    }

    public void setMemoryStatistics(MemoryStatistics memoryStatistics) {
        this.memoryStatistics = memoryStatistics;
    }

    public MemoryStatistics getMemoryCacheStatistics() {
        return memoryCacheStatistics;
    }

    public void setMemoryCacheStatistics(MemoryStatistics memoryCacheStatistics) {
        this.memoryCacheStatistics = memoryCacheStatistics;
    }

    public SwapStatistics getSwapStatistics() {
        return swapStatistics;
    }

    public void setSwapStatistics(SwapStatistics swapStatistics) {
        this.swapStatistics = swapStatistics;
    }

    public Collection<LoginStatistics> getLoginStatistics() {
        return loginStatistics;
    }

    public void setLoginStatistics(Collection<LoginStatistics> loginStatistics) {
        this.loginStatistics = loginStatistics;
    }

    /**
     * Delegates to ObjectUtil.toString, whose checked exceptions are caught. toString therefore
     * never throws them, and an unset report still prints whatever that helper renders for null
     * fields.
     */
    @Override
    public String toString() {

        String strValue = null;

        try {
            // ObjectUtil.toString declares InvocationTargetException and IllegalAccessException,
            // which are the exceptions raised when a member is called reflectively. Both are
            // handled below.
            strValue = ObjectUtil.toString(this);
        } catch (InvocationTargetException e) {
            // On failure the exception's message becomes the whole result. That message can be
            // null, for example when an InvocationTargetException is built without one, so
            // toString may return null here.
            strValue = e.getLocalizedMessage();
        } catch (IllegalAccessException e) {
            // Treated the same way as the failure above: the message replaces the report text
            // rather than propagating.
            strValue = e.getLocalizedMessage();
        }

        return strValue;
    }

    /**
     * During JAXB marshalling and unmarshalling, the Node is converted through NodeAdapter instead
     * of being mapped field by field. The adapter decides how a node appears in XML.
     */
    @XmlJavaTypeAdapter(NodeAdapter.class)
    public Node getNode() {
        return node;
    }

    /**
     * Sets node and, when it is non-null, copies its id into nodeId. For example, setNode with a
     * node whose id is 7 leaves nodeId at 7. A later setNode(null) clears node, but nodeId stays
     * 7.
     */
    public void setNode(Node node) {
        this.node = node;
        // The null check stops a NullPointerException from node.getId(). The side effect is that
        // clearing the node never clears the id.
        if (node != null) {
            setNodeId(node.getId());
        }

    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Collection<UserFolderStatistics> getUserFolderStatistics() {
        return userFolderStatistics;
    }

    public void setUserFolderStatistics(Collection<UserFolderStatistics> userFolderStatistics) {
        this.userFolderStatistics = userFolderStatistics;
    }

    public Collection<PingStatistics> getPingStatistics() {
        return pingStatistics;
    }

    public void setPingStatistics(Collection<PingStatistics> pingStatistics) {
        this.pingStatistics = pingStatistics;
    }

    /**
     * Returns a new single-entry array on each call. Its key at index 0 pairs with the statistics
     * object at index 0 of getMappableValueStatistics, so any entry added here needs a matching
     * entry at the same position there.
     */
    @Override
    protected String[] getMappableValueKeys() {
        return new String[] { "cacheMem" };
    }

    /**
     * Builds the array fresh on each call, so it always reflects the current
     * memoryCacheStatistics. If that field was never set, the array holds one null element rather
     * than being empty.
     */
    @Override
    protected AbstractTotalAveragePeakStatistics[] getMappableValueStatistics() {
        // The array element type is AbstractTotalAveragePeakStatistics, so this line compiles only
        // because MemoryStatistics is assignable to that type. Any statistic added here must be
        // assignable to it as well.
        return new AbstractTotalAveragePeakStatistics[] { getMemoryCacheStatistics() };
    }

    /**
     * Returns the stored collection itself. A caller that adds or removes entries changes what
     * every other reader of this report sees.
     */
    public Collection<WifiStatistics> getWifiStatistics() {
        return wifiStatistics;
    }

    public void setWifiStatistics(Collection<WifiStatistics> wifiStatistics) {
        this.wifiStatistics = wifiStatistics;
    }

	/**
	 * Like the other collection getters, returns the stored reference or null, never an empty
	 * default, so callers need a null check before iterating.
	 */
	public Collection<DexStatistics> getDexStatistics() {
		return dexStatistics;
	}

	/**
	 * Keeps the caller's collection as is. A later change to that collection by the caller also
	 * changes this report.
	 */
	public void setDexStatistics(Collection<DexStatistics> dexStatistics) {
		this.dexStatistics = dexStatistics;
	}

	/**
	 * Returns null until setProfileDiskStatistics is called. There is no lazy creation of an empty
	 * collection.
	 */
	public Collection<ProfileDiskStatistics> getProfileDiskStatistics() {
		return profileDiskStatistics;
	}

	/**
	 * Stores the reference without copying. Passing null clears any earlier value, and the other
	 * fields are left untouched.
	 */
	public void setProfileDiskStatistics(Collection<ProfileDiskStatistics> profileDiskStatistics) {
		this.profileDiskStatistics = profileDiskStatistics;
	}
}
