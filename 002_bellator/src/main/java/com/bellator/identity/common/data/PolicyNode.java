package com.bellator.identity.common.data;

import com.bellator.common.net.CidrBlock;
import com.bellator.identity.common.data.jaxb.adapters.PolicyNodeAdapter;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * JAXB cannot bind an interface directly, so every PolicyNode reference is converted through the
 * adapter named here on read and write.
 */
@XmlJavaTypeAdapter(value=PolicyNodeAdapter.class)
public interface PolicyNode extends Prioritizable, com.bellator.identity.common.data.DomainMember {
	/**
	 * Status flags are single bits: enabled 1, licensed 2, open outbound 8. Combine them with |
	 * and test them with &.
	 */
	public static final int STATUS_ENABLED = 1 << 0;
	public static final int STATUS_LICENSED = 1 << 1;
	public static final int STATUS_OPEN_OUTBOUND = 1 << 3;
	/**
	 * 15 sets all four low bits (1|2|4|8), including the bit of value 4, which has no constant
	 * here.
	 */
	public static final int STATUS_ALL = 15;
	/**
	 * Value 8: only open outbound is set, with enabled and licensed clear.
	 */
	public static final int STATUS_DEFAULT = STATUS_OPEN_OUTBOUND;

	@Override
	public String getName();
	@Override
	public void setName(String name);

	public PolicyNodeType getType();
	public void setType(PolicyNodeType type);
	
	// this is a bitmask
	public int getStatus();
	/**
	 * Replaces the whole mask. To change one flag, read the mask, apply | or & ~, then write it
	 * back.
	 */
	public void setStatus(int status);
	
	public boolean isEnabled();
	public void setEnabled(boolean enabled);
	
	public VirtualManagementSystem getVirtualManagementSystem();
	public void setVirtualManagementSystem(VirtualManagementSystem vms);

	/**
	 * Boxed Integer, so null is possible and distinct from 0. Callers that unbox must check for
	 * null first.
	 */
	public Integer getHardwareMatchPercentage();
	
	public void setHardwareMatchPercentage(Integer hardwareMatchPercent);

	public int  getNumAutoDeleteDays();
	public void setNumAutoDeleteDays(int numAutoDeleteDays);
	
	public void setIHostConfig(int iHostConfig);
	public int getIHostConfig();
	
	/**
	 * Sets the driver statistics configuration options for this policy node.
	 * 
	 * @param driverStatisticsOptions The driver statistics configuration options.
	 */
	public void setDriverStatisticsOptions(int driverStatisticsOptions);
	
	/**
	 * Gets the driver statistics configuration options for this policy node.
	 * 
	 * @return The driver statistics configuration options for this policy node.
	 */
	public int getDriverStatisticsOptions();
	
	public void setIDriverUpdateInterval(int iDriverUpdateInterval);
	public int getIDriverUpdateInterval();
	
	public Collection<CidrBlock> getAdvancedWhitelist();
	public void setAdvancedWhitelist(Collection<CidrBlock> advancedWhitelist);
	
	public int getCidRetentionPeriodDays();
	public void setCidRetentionPeriodDays(int cidRetentionPeriodDays);
	
	public int getCidMaxUploadCount();
	public void setCidMaxUploadCount(int cidMaxUploadCount);
	
	/**
	 * Lists keep order and allow duplicates, unlike the Set-typed settings below.
	 */
	public List<String> getNetworkTestServers();
	public void setNetworkTestServers(List<String> networkTestServers);

	public List<String> getUserDocFolders();

	public void setUserDocFolders(List<String> useDocFolders);

	public List<String> getUserDocExtensions();

	public void setUserDocExtensions(List<String> useDocExtensions);
	
	public boolean isIgnoreGlobalDriverChanges();
	
	public void setIgnoreGlobalDriverChanges(boolean t);
	
	/**
	 * Boxed Integer; null can be returned, unlike the int settings above.
	 */
	public Integer getStatisticsNumberOfProcesses();
	
	public void setStatisticsNumberOfProcesses(Integer maximumNumberOfProcesses);
	
	public Integer getStatisticsCollectionInterval();
	
	/**
	 * Sets the statistics collection interval.
	 * 
	 * @param timeInterval The statistics collection interval.
	 */
	public void setStatisticsCollectionInterval(Integer timeInterval);
	
	/**
	 * Held as a Set, so a port given twice is kept once.
	 */
	public Set<Integer> getTraceroutePorts();
	
	public void setTraceroutePorts(Set<Integer> traceroutePorts);
	
	/**
	 * Retrieves the identifier that the client will associate to this collector
	 * group.
	 * 
	 * @return The collector group identifier.
	 */
	public Integer getCollectorGroupId();
	
	/**
	 * Sets the identifier that the client will associate to this collector
	 * group.
	 * 
	 * @param id The collector group identifier.
	 */
	public void setCollectorGroupId(Integer id);
	
	/**
	 * Boxed Integer; null can be returned and must be checked before unboxing.
	 */
	public Integer getOptimizationProfileId();
	
	public void setOptimizationProfileId(Integer optimizationProfileId);
	
	/**
	 * Set-typed, so each path appears once however often it is added.
	 */
	public Set<String> getOptimizationProfileExcludePaths();
	
	public void setOptimizationProfileExcludePaths(Set<String> excludePaths);

	public Set<String> getOptimizationProfileExcludeProcs();
	
	public void setOptimizationProfileExcludeProcs(Set<String> excludeProcs);
	
	public boolean isOptimizationProfileActivityLogging();
	
	public void setOptimizationProfileActivityLogging(boolean optimizationProfileActivityLogging);
	
	public boolean isOptimizationProfileMemoryTrimming();
	
	public void setOptimizationProfileMemoryTrimming(boolean memoryTrimming);
	
	/**
	 * Set-typed, so each process name appears once within this list.
	 */
	public Set<String> getOptimizationProfileRaiseList();
	
	public void setOptimizationProfileRaiseList(Set<String> profileProcessNames);
	
	public Set<String> getOptimizationProfileLowerList();

	public void setOptimizationProfileLowerList(Set<String> profileProcessNames);
	
	public Set<String> getOptimizationProfileTerminateList();

	public void setOptimizationProfileTerminateList(Set<String> profileProcessNames);
		
	/**
	 * Retrieves the list of currently configured event logs.
	 * 
	 * @return The list of currently configured event logs.
	 */
	public Set<String> getEventLogLogs();
	
	/**
	 * Retrieves the list of currently configured event levels.
	 * 
	 * @return The list of currently configured event levels.
	 */
	public Set<String> getEventLogLevels();
	
	/**
	 * Retrieves the list of currently configured application process filters.
	 * 
	 * @return The list of currently configured application process filters.
	 */
	public Set<String> getApplicationProcessFilter();
	
	/**
	 * Retrieves the list of currently configured remote port filters.
	 * 
	 * @return The list of currently configured remote port filters.
	 */
	public Set<String> getRemotePortFilter();
	
	/**
	 * Retrieves the list of currently configured IP address filters.
	 * 
	 * @return The list of currently configured IP address filters.
	 */
	public Set<String> getIPAddressFilter();
	
	/**
	 * Retrieves the list of currently configured domain filters.
	 * 
	 * @return The list of currently configured domain filters.
	 */
	public Set<String> getDomainFilter();
	
	/**
	 * Retrieves the list of currently configured IP subnet filters.
	 * 
	 * @return The list of currently configured IP subnet filters.
	 */
	public Set<String> getSubnetFilter();
	
	/**
	 * Retrieves the list of event log ids.
	 * 
	 * @return The list of event log ids.
	 */
	public Set<String> getEventLogIds();

	/**
	 * Sets the list of configured event logs.
	 * 
	 * @param eventLogLogs
	 *            The list of configured event logs.
	 */
	public void setEventLogLogs(Set<String> eventLogLogs);

	/**
	 * Sets the list of configured event levels.
	 * 
	 * @param eventLogLevels
	 *            The list of configured event levels.
	 */
	public void setEventLogLevels(Set<String> eventLogLevels);

	/**
	 * Sets the list of configured event log ids.
	 * 
	 * @param eventLogIds
	 *            The list of configured event log ids.
	 */
	public void setEventLogIds(Set<String> eventLogIds);

	/**
	 * Sets the list of configured application process filters.
	 * 
	 * @param darActivityFilter
	 *            The list of configured application process filters.
	 */
	public void setApplicationProcessFilter(Set<String> darActivityFilter);

	/**
	 * Sets the list of configured remote port filters.
	 * 
	 * @param remotePortFilter
	 *            The list of configured remote port filters.
	 */
	public void setRemotePortFilter(Set<String> remotePortFilter);

	/**
	 * Sets the list of configured IP address filters.
	 * 
	 * @param ipAddressFilter
	 *            The list of configured IP address filters.
	 */
	public void setIPAddressFilter(Set<String> ipAddressFilter);
	
	/**
	 * Sets the list of configured IP subnet filters.
	 * 
	 * @param subnetFilter
	 *            The list of configured subnet filters.
	 */
	public void setSubnetFilter(Set<String> subnetFilter);
	
	/**
	 * Sets the list of configured domain filters.
	 * @param domainFilter
	 *            The list of configured domain filters.
	 */
	public void setDomainFilter(Set<String> domainFilter);
}
