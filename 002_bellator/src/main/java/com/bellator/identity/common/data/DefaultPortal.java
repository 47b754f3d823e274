/*
 * Holds portal-wide settings as a mutable data object that implements Portal and is mapped to XML
 * through JAXB. Most of its fields are default values plus mail, SNMP trap, login, retention,
 * licensing and activation settings, each read and written through a plain accessor pair.
 * setValues copies the settings it lists from another Portal, rebuilding lists and sets and
 * cloning the two configuration objects so the copy does not hold the source's instances of those;
 * the copy constructor goes through it. equals and hashCode read every value through getters, so
 * they work against any Portal implementation. The two audit methods hand the same fixed argument
 * list to getIdentityOptionsAuditMessage.
 */
package com.bellator.identity.common.data;

import com.google.common.collect.Sets;
import com.bellator.common.net.CidrBlock;
import com.bellator.common.security.jaxb.adapters.PKCS10CertificationRequestAdapter;
import com.bellator.common.security.jaxb.adapters.PrivateKeyAdapter;
import com.bellator.common.security.jaxb.adapters.X509CertificateAdapter;
import com.bellator.common.util.ObjectUtil;
import com.bellator.identity.common.data.stats.DexConfiguration;
import com.bellator.identity.common.data.stats.FileWriteDetail;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.bouncycastle.jce.PKCS10CertificationRequest;

/**
 * Registered with JAXB under the XML type name PortalType; the adapter and XmlTransient
 * annotations on individual getters govern how the certificates, the private key, the
 * certification request and the health-check configuration are mapped. The serial warning is
 * suppressed because no serialVersionUID is declared in this class.
 */
@SuppressWarnings("serial")
@XmlType(name = "PortalType")
public class DefaultPortal extends AbstractAuditableDataObject implements Portal {

	/**
	 * Read through getEmailSchedReports, a get-style boolean getter, and written by
	 * setEmailSchedReports; setValues uses that pair to copy it from another Portal, and hashCode
	 * hashes it through Boolean.hashCode rather than a fixed constant.
	 */
	private boolean emailSchedReports;

	private boolean emailAlerts;
	
	/**
	 * Day counts for archived reports and audit data. The setters store any int, including zero or
	 * negative values, without a range check, and both values appear in equals, in hashCode and
	 * among the getAuditMessageValues entries.
	 */
	private int archivedReportDayRetentionPeriod;
	
	private int auditDataDayRetentionPeriod;
	
	private StorableJob dataExportStorableJob;
	
	/**
	 * Marked transient, so Java serialization skips it and an instance restored that way holds
	 * null here. setValues still copies it by reference, and the getter carries its own XML
	 * adapter.
	 */
	private transient PKCS10CertificationRequest activationRequest;
	
	/**
	 * setValues assigns the source's key object itself, not a copy, in the same way as the
	 * activation certificate and the activation request.
	 */
	private PrivateKey activationKey;
	
	private X509Certificate activationCertificate;

	/**
	 * These file-write-detail accessors serve fields declared further down. The folder set is
	 * stored and returned by reference, so a caller that changes the set it passed in changes this
	 * portal's value as well.
	 */
	@Override
	public Set<String> getDefaultProcessFileWriteDetailFolders() {
		return defaultProcessFileWriteDetailFolders;
	}

	@Override
	public void setDefaultProcessFileWriteDetailFolders(Set<String> defaultProcessFileWriteDetailFolders) {
		this.defaultProcessFileWriteDetailFolders = defaultProcessFileWriteDetailFolders;
	}

	/**
	 * A boxed Boolean, so null is a third state distinct from false; hashCode counts null as 0,
	 * and setValues passes the source's value through unchanged, null included.
	 */
	@Override
	public void setDefaultProcessFileWriteDetailOnlyWhenLoggedIn(Boolean defaultProcessFileWriteDetailOnlyWhenLoggedIn) {
		this.defaultProcessFileWriteDetailOnlyWhenLoggedIn = defaultProcessFileWriteDetailOnlyWhenLoggedIn;
	}

	@Override
	public Boolean getDefaultProcessFileWriteDetailOnlyWhenLoggedIn() {
		return defaultProcessFileWriteDetailOnlyWhenLoggedIn;
	}

	@Override
	public FileWriteDetail.ProcessOwner getDefaultProcessFileWriteDetailProcessOwner() {
		return defaultProcessFileWriteDetailProcessOwner;
	}

	@Override
	public void setDefaultProcessFileWriteDetailProcessOwner(FileWriteDetail.ProcessOwner defaultProcessFileWriteDetailProcessOwner) {
		this.defaultProcessFileWriteDetailProcessOwner = defaultProcessFileWriteDetailProcessOwner;
	}

	/**
	 * Nullable strings; hashCode counts a null value as 0, and setValues assigns the source's
	 * strings directly.
	 */
	private String inviteUrl;
	
	private String mailRelay;

	/**
	 * Default sender name, sender address and recipient address; setValues copies all three, and
	 * equals compares them with Objects.equals, which treats two nulls as equal.
	 */
	private String defaultFromName;
	
	private String defaultFromEmail;
	
	private String defaultToEmail;
	
	
	/**
	 * Trap settings are stored without validation: the port, protocol and version ints are kept as
	 * given. equals compares all six trap fields (community string, destination, port, protocol,
	 * version and the enabled flag).
	 */
	private String snmpTrapCommunityString;
	
	private String snmpTrapDestination;

	/**
	 * Backs the get/setDefaultSystemHealthCheckConfiguration pair. setValues stores a clone of the
	 * source's object, while the setter itself keeps whatever reference it is given.
	 */
	private SystemHealthCheckConfiguration systemHealthCheckConfiguration;
	
	/**
	 * Mapped with the certificate adapter on its getter, but setValues, equals and hashCode do not
	 * read it, so it is not carried over when copying settings from another Portal.
	 */
	private X509Certificate apiCertificate;
	
	private boolean autoRegistrationOn;

	/**
	 * Backs isClientAddressUpdateOn and setClientAddressUpdateOn, whose names add an On suffix
	 * that the field lacks.
	 */
	private boolean clientAddressUpdate;

	private boolean snmpTrapEnabled;

	private int defaultIHostConfig;

	/**
	 * Backs getDefaultIDriverUpdateInterval and setDefaultIDriverUpdateInterval despite its short
	 * name. equals compares it and hashCode XORs it in raw.
	 */
	private int interval;

	private int realmId;

	private int snmpTrapPort;

	private int snmpTrapProtocol;

	private int snmpTrapVersion;
	
	private int auditDataPurgeThreshold;

	/**
	 * An int passed unchanged to the audit message and XORed raw into hashCode. equals compares it
	 * through Objects.equals, which autoboxes both sides to Integer and gives the same answer as
	 * == would.
	 */
	private int defaultDriverStatisticsOptions;

	/**
	 * A nullable Short. A null value is hashed as 0 and copied as null by setValues.
	 */
	private Short defaultHardwareMatchPercentage;
	
	private Integer defaultStatisticsCollectionInterval;
	
	private boolean collectStationStatistics;
	
	private int defaultNumAutoDeleteDays;
	
	private boolean usingVmwareViewNonPersistentDesktops;
	
	private String profileUnityActiveDirectoryGroup;
	
	/**
	 * Backs getLicenseString and setLicenseString, so the accessors and the field use different
	 * names for the same value.
	 */
	private String licenseXml;
	
	private boolean userPrivacyEnabled;
	
	private boolean machinePrivacyEnabled;
	
	private String supportCenterServer;
	
	/**
	 * Kept in plain form by its accessors and copied by setValues like any other string. It also
	 * takes part in equals and in hashCode.
	 */
	private String supportCenterPassword;
	
	/**
	 * Backs get/setDefaultNetworkTestServers. The setter removes duplicates before storing, and
	 * setValues hands it a new ArrayList built from the source's list.
	 */
	private List<String> networkServers;
	
	/**
	 * Like networkServers, these two lists have duplicates removed by their setters and are copied
	 * into new ArrayLists by setValues.
	 */
	private List<String> defaultUserDocFolders;
	
	private List<String> defaultUserDocExtensions;
	
	/**
	 * Starts as true, so a freshly constructed portal reports itself as master hub until
	 * setMasterHub or setValues changes it.
	 */
	private boolean masterHub = true;
	
	private boolean purgeSoftDeletedItems;
	
	private boolean vcopsMonitoringEnabled;
	
	private boolean vcopsInterfaceActive;
	
	private boolean vcopsExportApplications;
	
	private boolean vcopsExportUsers;
	
	private boolean vcopsExportMachines;
	
	private boolean vcopsUserMachineIntersection;
	
	/**
	 * A primitive int behind Integer accessors. The getter boxes it, so its result is never null,
	 * and passing null to the setter throws NullPointerException when the argument is unboxed.
	 */
	private int defaultStatNumberOfProcesses;
	
	private int sessionTimeoutMinutes;
	
	private int maximumNumberFailedLogins;
	
	private int lockedAccountRetryPeriodMinutes;
	
	private boolean ignoreSignatureFailures;
	
	/**
	 * Backs get/setDefaultAdvancedWhitelist. The setter keeps the caller's collection, while
	 * setValues gives this object a new ArrayList holding the source's elements.
	 */
	private Collection<CidrBlock> advancedWhitelist;
	
	private int defaultCidRetentionPeriodDays;
	
	private int defaultCidMaxUploadCount;
	
	/**
	 * Single-code form of the activation code; see getActivationCode and getActivationCodes for
	 * how it and activationCodes fall back to each other.
	 */
	private String activationCode;
	
	/**
	 * Date is mutable, and the getter and setter pass the same instance through. setValues also
	 * shares the source's instance rather than copying it.
	 */
	private Date legacyLicenseDate;
	
	private int machineLicenseReclaimDays;
	
	private int userLicenseReclaimDays;
	
	
	/**
	 * Integer port numbers. setValues copies them into a new HashSet only when the source has a
	 * non-null set; otherwise it leaves this field as it was.
	 */
	private Set<Integer> defaultTraceroutePorts;
	
	/**
	 * Five day counts, one per rollup granularity, each with a plain accessor pair, and each
	 * copied by setValues from the source Portal.
	 */
	private int hourlyRollupDataRetentionPeriodDays;
	
	private int dailyRollupDataRetentionPeriodDays;
	
	private int weeklyRollupDataRetentionPeriodDays;
	
	private int monthlyRollupDataRetentionPeriodDays;
	
	private int yearlyRollupDataRetentionPeriodDays;
	
	/**
	 * A nullable Integer. hashCode counts null as 0, and setValues copies null through unchanged.
	 */
	private Integer defaultOptimizationProfileId;
	
	/**
	 * These optimization-profile sets, like the raise, lower and terminate sets further down, are
	 * stored by reference through their setters and copied into new HashSets by setValues.
	 */
	private Set<String> defaultOptimizationProfileExcludePaths;
	
	private Set<String> defaultOptimizationProfileExcludeProcs;
	
	private Set<String> defaultEventLogLogs;
	
	private Set<String> defaultEventLogLevels;
	
	private Set<String> defaultEventLogIds;
	
	private boolean updateShortNames;
	
	private boolean defaultOptimizationProfileActivityLogging;
	
	private boolean defaultOptimizationProfileMemoryTrimming;
	
	/**
	 * A boxed Long, so it can be null. setValues, equals and hashCode do not read it, so it stays
	 * with the instance it was set on.
	 */
	private Long lastAwsBillingTime;
	
	/**
	 * Multi-code form of activationCode. setValues does not copy this set; it transfers only the
	 * single code that getActivationCode resolves.
	 */
	private Set<String> activationCodes;
	
	/**
	 * Returns the stored set itself, so a caller that modifies it changes this object's state;
	 * setValues is the path that builds independent copies.
	 */
	@Override
	public Set<String> getDefaultOptimizationProfileRaiseList() {
		return defaultOptimizationProfileRaiseList;
	}
	
	@Override
	public void setDefaultOptimizationProfileRaiseList(Set<String> defaultOptimizationProfileRaiseList) {
		this.defaultOptimizationProfileRaiseList = defaultOptimizationProfileRaiseList;
	}

	@Override
	public Set<String> getDefaultOptimizationProfileLowerList() {
		return defaultOptimizationProfileLowerList;
	}

	@Override
	public void setDefaultOptimizationProfileLowerList(Set<String> defaultOptimizationProfileLowerList) {
		this.defaultOptimizationProfileLowerList = defaultOptimizationProfileLowerList;
	}

	@Override
	public Set<String> getDefaultOptimizationProfileTerminateList() {
		return defaultOptimizationProfileTerminateList;
	}

	@Override
	public void setDefaultOptimizationProfileTerminateList(Set<String> defaultOptimizationProfileTerminateList) {
		this.defaultOptimizationProfileTerminateList = defaultOptimizationProfileTerminateList;
	}

	/**
	 * Fields for the three accessor pairs above. Each may be null, which hashCode counts as 0.
	 */
	private Set<String> defaultOptimizationProfileRaiseList;
	
	private Set<String> defaultOptimizationProfileLowerList;
	
	private Set<String> defaultOptimizationProfileTerminateList;
	
	/**
	 * Three-state: null until set. isAwsMeteringActive returns the Boolean unchanged, so a caller
	 * that unboxes it gets NullPointerException when it is null.
	 */
	private Boolean awsMeteringActive;
	
	@Override
	public Boolean isAwsMeteringActive() {
		return awsMeteringActive;
	}

	@Override
	public void setAwsMeteringActive(Boolean awsMeteringActive) {
		this.awsMeteringActive = awsMeteringActive;
	}

	/**
	 * Resolves the code set, using the single code as a fallback: the stored set if there is one,
	 * else a new one-element HashSet built from getActivationCode, else null. Example: with
	 * activationCodes null and activationCode "X", each call returns a fresh {"X"}, so adding to
	 * the returned set does not change this object. The calls cannot loop, because in this branch
	 * activationCodes is null and getActivationCode returns activationCode directly.
	 */
	@Override
	public Set<String> getActivationCodes() {
		return activationCodes != null ? activationCodes : (getActivationCode() != null ? Sets.newHashSet(getActivationCode()) : null);
	}

	/**
	 * Stores the set as given. Once it is non-null it takes precedence in getActivationCodes, and
	 * getActivationCode reads from it only while activationCode is null.
	 */
	@Override
	public void setActivationCodes(Set<String> activationCodes) {
		this.activationCodes = activationCodes;
	}

	@Override
	public Long getLastAwsBillingTime() {
		return lastAwsBillingTime;
	}

	@Override
	public void setLastAwsBillingTime(Long lastAwsBillingTime) {
		this.lastAwsBillingTime = lastAwsBillingTime;
	}

	@Override
	public boolean isUpdateShortNames() {
		return updateShortNames;
	}

	@Override
	public void setUpdateShortNames(boolean updateShortNames) {
		this.updateShortNames = updateShortNames;
	}

	@Override
	public Integer getDefaultOptimizationProfileId() {
		return defaultOptimizationProfileId;
	}

	@Override
	public void setDefaultOptimizationProfileId(Integer defaultOptimizationProfileId) {
		this.defaultOptimizationProfileId = defaultOptimizationProfileId;
	}

	@Override
	public Set<String> getDefaultOptimizationProfileExcludePaths() {
		return defaultOptimizationProfileExcludePaths;
	}

	@Override
	public void setDefaultOptimizationProfileExcludePaths(Set<String> defaultOptimizationProfileExcludePaths) {
		this.defaultOptimizationProfileExcludePaths = defaultOptimizationProfileExcludePaths;
	}

	@Override
	public Set<String> getDefaultOptimizationProfileExcludeProcs() {
		return defaultOptimizationProfileExcludeProcs;
	}

	@Override
	public void setDefaultOptimizationProfileExcludeProcs(Set<String> defaultOptimizationProfileExcludeProcs) {
		this.defaultOptimizationProfileExcludeProcs = defaultOptimizationProfileExcludeProcs;
	}

	@Override
	public boolean isDefaultOptimizationProfileActivityLogging() {
	    return defaultOptimizationProfileActivityLogging;
	}

	@Override
	public void setDefaultOptimizationProfileActivityLogging(boolean defaultOptimizationProfileActivityLogging) {
	    this.defaultOptimizationProfileActivityLogging = defaultOptimizationProfileActivityLogging;
	}
	
	@Override
	public boolean isDefaultOptimizationProfileMemoryTrimming() {
	    return defaultOptimizationProfileMemoryTrimming;
	}
	
	@Override
	public void setDefaultOptimizationProfileMemoryTrimming(boolean defaultOptimizationProfileMemoryTrimming) {
	    this.defaultOptimizationProfileMemoryTrimming = defaultOptimizationProfileMemoryTrimming;
	}

	/**
	 * The rollup retention accessors pass values straight through; a new instance reports 0 for
	 * each until it is set or copied.
	 */
	@Override
	public int getHourlyRollupDataRetentionPeriodDays() {
		return hourlyRollupDataRetentionPeriodDays;
	}

	@Override
	public void setHourlyRollupDataRetentionPeriodDays(int hourlyRollupDataRetentionPeriodDays) {
		this.hourlyRollupDataRetentionPeriodDays = hourlyRollupDataRetentionPeriodDays;
	}

	@Override
	public int getDailyRollupDataRetentionPeriodDays() {
		return dailyRollupDataRetentionPeriodDays;
	}

	@Override
	public void setDailyRollupDataRetentionPeriodDays(int dailyRollupDataRetentionPeriodDays) {
		this.dailyRollupDataRetentionPeriodDays = dailyRollupDataRetentionPeriodDays;
	}

	@Override
	public int getWeeklyRollupDataRetentionPeriodDays() {
		return weeklyRollupDataRetentionPeriodDays;
	}

	@Override
	public void setWeeklyRollupDataRetentionPeriodDays(int weeklyRollupDataRetentionPeriodDays) {
		this.weeklyRollupDataRetentionPeriodDays = weeklyRollupDataRetentionPeriodDays;
	}

	@Override
	public int getMonthlyRollupDataRetentionPeriodDays() {
		return monthlyRollupDataRetentionPeriodDays;
	}

	@Override
	public void setMonthlyRollupDataRetentionPeriodDays(int monthlyRollupDataRetentionPeriodDays) {
		this.monthlyRollupDataRetentionPeriodDays = monthlyRollupDataRetentionPeriodDays;
	}

	@Override
	public int getYearlyRollupDataRetentionPeriodDays() {
		return yearlyRollupDataRetentionPeriodDays;
	}

	@Override
	public void setYearlyRollupDataRetentionPeriodDays(int yearlyRollupDataRetentionPeriodDays) {
		this.yearlyRollupDataRetentionPeriodDays = yearlyRollupDataRetentionPeriodDays;
	}

	/**
	 * A nullable Integer with a plain accessor pair; setValues, equals and hashCode do not read
	 * it.
	 */
	private Integer defaultCollectorGroupId;
	
	@Override
	public Integer getDefaultCollectorGroupId() {
		return defaultCollectorGroupId;
	}

	@Override
	public void setDefaultCollectorGroupId(Integer defaultCollectorGroupId) {
		this.defaultCollectorGroupId = defaultCollectorGroupId;
	}

	@Override
	public Set<Integer> getDefaultTraceroutePorts() {
		return defaultTraceroutePorts;
	}

	@Override
	public void setDefaultTraceroutePorts(Set<Integer> defaultTraceroutePorts) {
		this.defaultTraceroutePorts = defaultTraceroutePorts;
	}

	@Override
	public int getUserLicenseReclaimDays() {
		return userLicenseReclaimDays;
	}

	@Override
	public void setUserLicenseReclaimDays(int userLicenseReclaimDays) {
		this.userLicenseReclaimDays = userLicenseReclaimDays;
	}

	@Override
	public int getDefaultDriverStatisticsOptions() {
		return defaultDriverStatisticsOptions;
	}

	@Override
	public void setDefaultDriverStatisticsOptions(int defaultDriverStatisticsOptions) {
		this.defaultDriverStatisticsOptions = defaultDriverStatisticsOptions;
	}

	/**
	 * Returns the stored Date object itself, so a caller that changes it with setTime also changes
	 * this portal's value.
	 */
	@Override
	public Date getLegacyLicenseDate() {
		return legacyLicenseDate;
	}

	@Override
	public void setLegacyLicenseDate(Date legacyLicenseDate) {
		this.legacyLicenseDate = legacyLicenseDate;
	}

	@Override
	public int getMachineLicenseReclaimDays() {
		return machineLicenseReclaimDays;
	}

	@Override
	public void setMachineLicenseReclaimDays(int machineLicenseRenewelPeriod) {
		this.machineLicenseReclaimDays = machineLicenseRenewelPeriod;
	}

	/**
	 * Prefers the single stored code. Otherwise it returns the first element of activationCodes in
	 * the set's iteration order, or null when the set is null or empty. For an unordered set such
	 * as a HashSet holding several codes, which one comes first depends on hashing, not on
	 * insertion order. Example: activationCode null with activationCodes {"A"} returns "A"; with
	 * an empty set it returns null.
	 */
	@Override
	public String getActivationCode() {
		return activationCode != null ? activationCode : (activationCodes != null && !activationCodes.isEmpty() ? activationCodes.iterator().next() : null);
	}

	public void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
	}

	/**
	 * Read by both audit-message methods; setValues does not assign it, nor the upload count
	 * below.
	 */
	@Override
	public int getDefaultCidRetentionPeriodDays() {
		return defaultCidRetentionPeriodDays;
	}

	@Override
	public void setDefaultCidRetentionPeriodDays(int defaultCidRetentionPeriodDays) {
		this.defaultCidRetentionPeriodDays = defaultCidRetentionPeriodDays;
	}

	@Override
	public int getDefaultCidMaxUploadCount() {
		return defaultCidMaxUploadCount;
	}

	@Override
	public void setDefaultCidMaxUploadCount(int defaultCidMaxUploadCount) {
		this.defaultCidMaxUploadCount = defaultCidMaxUploadCount;
	}

	/**
	 * Returns the stored collection itself, and the setter stores the caller's collection, so both
	 * sides share one instance unless setValues made the copy.
	 */
	@Override
	public Collection<CidrBlock> getDefaultAdvancedWhitelist() {
		return advancedWhitelist;
	}

	@Override
	public void setDefaultAdvancedWhitelist(Collection<CidrBlock> advancedWhitelist) {
		this.advancedWhitelist = advancedWhitelist;
	}

	@Override
	public boolean isVcopsUserMachineIntersection() {
		return vcopsUserMachineIntersection;
	}

	@Override
	public void setVcopsUserMachineIntersection(boolean vcopsUserMachineIntersection) {
		this.vcopsUserMachineIntersection = vcopsUserMachineIntersection;
	}

	@Override
	public boolean isVcopsExportMachines() {
		return vcopsExportMachines;
	}

	@Override
	public void setVcopsExportMachines(boolean vcopsExportMachines) {
		this.vcopsExportMachines = vcopsExportMachines;
	}

	@Override
	public boolean isIgnoreSignatureFailures() {
		return ignoreSignatureFailures;
	}

	@Override
	public void setIgnoreSignatureFailures(boolean ignoreSignatureFailures) {
		this.ignoreSignatureFailures = ignoreSignatureFailures;
	}

	/**
	 * Stored as given. All three login values (this one, the retry period and the session timeout)
	 * are compared in equals and XORed raw into hashCode.
	 */
	@Override
	public int getMaximumNumberFailedLogins() {
		return maximumNumberFailedLogins;
	}

	@Override
	public void setMaximumNumberFailedLogins(int maximumNumberFailedLogins) {
		this.maximumNumberFailedLogins = maximumNumberFailedLogins;
	}

	@Override
	public int getLockedAccountRetryPeriodMinutes() {
		return lockedAccountRetryPeriodMinutes;
	}

	@Override
	public void setLockedAccountRetryPeriodMinutes(int lockedAccountRetryPeriodMinutes) {
		this.lockedAccountRetryPeriodMinutes = lockedAccountRetryPeriodMinutes;
	}

	@Override
	public int getSessionTimeoutMinutes() {
		return sessionTimeoutMinutes;
	}

	@Override
	public void setSessionTimeoutMinutes(int sessionTimeoutSeconds) {
		this.sessionTimeoutMinutes = sessionTimeoutSeconds;
	}

	@Override
	public boolean isVcopsMonitoringEnabled() {
		return vcopsMonitoringEnabled;
	}

	@Override
	public void setVcopsMonitoringEnabled(boolean vcopsMonitoringEnabled) {
		this.vcopsMonitoringEnabled = vcopsMonitoringEnabled;
	}

	@Override
	public boolean isVcopsInterfaceActive() {
		return vcopsInterfaceActive;
	}

	@Override
	public void setVcopsInterfaceActive(boolean vcopsInterfaceActive) {
		this.vcopsInterfaceActive = vcopsInterfaceActive;
	}

	@Override
	public boolean isVcopsExportApplications() {
		return vcopsExportApplications;
	}

	@Override
	public void setVcopsExportApplications(boolean vcopsExportApplications) {
		this.vcopsExportApplications = vcopsExportApplications;
	}

	@Override
	public boolean isVcopsExportUsers() {
		return vcopsExportUsers;
	}

	@Override
	public void setVcopsExportUsers(boolean vcopsExportUsers) {
		this.vcopsExportUsers = vcopsExportUsers;
	}

	/**
	 * Autoboxes the int field, so the result is never null even though the return type allows it.
	 */
	@Override
	public Integer getDefaultStatisticsNumberOfProcesses() {
		return defaultStatNumberOfProcesses;
	}

	/**
	 * Unboxes the argument into the int field. A null argument throws NullPointerException, and
	 * setValues passes the source's value straight in, so a source returning null makes setValues
	 * fail at that step.
	 */
	@Override
	public void setDefaultStatisticsNumberOfProcesses(Integer defaultStatNumberOfProcesses) {
		this.defaultStatNumberOfProcesses = defaultStatNumberOfProcesses;
	}

	@Override
	public boolean isPurgeSoftDeletedItems() {
		return purgeSoftDeletedItems;
	}

	@Override
	public void setPurgeSoftDeletedItems(boolean purgeSoftDeletedItems) {
		this.purgeSoftDeletedItems = purgeSoftDeletedItems;
	}

	@Override
	public String getSupportCenterServer() {
		return supportCenterServer;
	}

	@Override
	public void setSupportCenterServer(String supportCenterServer) {
		this.supportCenterServer = supportCenterServer;
	}

	@Override
	public String getSupportCenterPassword() {
		return supportCenterPassword;
	}

	@Override
	public void setSupportCenterPassword(String supportCenterPassword) {
		this.supportCenterPassword = supportCenterPassword;
	}

	@Override
	public boolean isUserPrivacyEnabled() {
		return userPrivacyEnabled;
	}

	@Override
	public void setUserPrivacyEnabled(boolean privacyEnabled) {
		this.userPrivacyEnabled = privacyEnabled;
	}

	@Override
	public boolean isMachinePrivacyEnabled() {
		return machinePrivacyEnabled;
	}

	@Override
	public void setMachinePrivacyEnabled(boolean machinePrivacyEnabled) {
		this.machinePrivacyEnabled = machinePrivacyEnabled;
	}

	@Override
	public String getLicenseString() {
		return licenseXml;
	}

	@Override
	public void setLicenseString(String licenseXML) {
		this.licenseXml = licenseXML;
	}

	@Override
	public String getProfileUnityActiveDirectoryGroup() {
		return profileUnityActiveDirectoryGroup;
	}

	@Override
	public void setProfileUnityActiveDirectoryGroup(String profileUnityActiveDirectoryGroup) {
		this.profileUnityActiveDirectoryGroup = profileUnityActiveDirectoryGroup;
	}

	@Override
	public boolean isUsingVmwareViewNonPersistentDesktops() {
		return usingVmwareViewNonPersistentDesktops;
	}

	@Override
	public void setUsingVmwareViewNonPersistentDesktops(boolean usingVmwareViewNonPersistentDesktops) {
		this.usingVmwareViewNonPersistentDesktops = usingVmwareViewNonPersistentDesktops;
	}

	@Override
	public int getDefaultNumAutoDeleteDays() {
		return defaultNumAutoDeleteDays;
	}

	@Override
	public void setDefaultNumAutoDeleteDays(int defaultNumAutoDeleteDays) {
		this.defaultNumAutoDeleteDays = defaultNumAutoDeleteDays;
	}

	@Override
	public boolean isCollectStationStatistics() {
		return collectStationStatistics;
	}

	@Override
	public void setCollectStationStatistics(boolean collectDriverStatistics) {
		this.collectStationStatistics = collectDriverStatistics;
	}

	@Override
	public int getArchivedReportDayRetentionPeriod(){
		return this.archivedReportDayRetentionPeriod;
	}
	
	@Override
	public void setArchivedReportDayRetentionPeriod(int archivedReportDayRetentionPeriod){
		this.archivedReportDayRetentionPeriod = archivedReportDayRetentionPeriod;
	}
	
	@Override
	public int getAuditDataDayRetentionPeriod(){
		return this.auditDataDayRetentionPeriod;
	}
	
	@Override
	public void setAuditDataDayRetentionPeriod(int auditDataDayRetentionPeriod){
		this.auditDataDayRetentionPeriod = auditDataDayRetentionPeriod;
	}
	
	
	
	/**
	 * Leaves this class's fields at their declared defaults: masterHub true, smtpEncryptionType
	 * NONE, processFileWriteDetailLevel NONE, numbers zero and references null. JAXB needs a
	 * no-argument constructor to create the object before filling it.
	 */
	public DefaultPortal() {
	}

	/**
	 * This class's field initializers have run before setValues(source) is called, so the values
	 * copied from source replace those defaults, and any field the copy does not assign keeps its
	 * default.
	 */
	public DefaultPortal(Portal source) {
		setValues(source);
	}

	@Override
	public int getAuditDataPurgeThreshold() {
		return this.auditDataPurgeThreshold;
	}

	@Override
	public void setAuditDataPurgeThreshold(int auditDataPurgeThreshold) {
		this.auditDataPurgeThreshold = auditDataPurgeThreshold;
	}

	/**
	 * Compares setting by setting through getters, so obj may be any Portal implementation and
	 * overridden getters are honoured. super.equals runs first and the chain stops at the first
	 * mismatch. Nullable values go through ObjectUtil.equals or Objects.equals, and primitives
	 * through ==. A setting that is meant to affect equality needs a term here and a matching term
	 * in hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		// The identity shortcut skips the long comparison when obj is this same instance.
		if (this == obj) {
			return true;
		}
		// Tests against the Portal interface rather than this class, so another Portal
		// implementation with the same settings can compare equal.
		if (!(obj instanceof Portal)) {
			return false;
		}
		Portal portal = (Portal) obj;
		// The inherited comparison comes first; everything after it reads this object and portal
		// symmetrically through the same getters.
		return super.equals(obj)
				&& ObjectUtil.equals(getInviteUrl(), portal.getInviteUrl())
				&& ObjectUtil.equals(getMailRelay(), portal.getMailRelay())
				&& getRealmId() == portal.getRealmId()
				&& ObjectUtil.equals(getSnmpTrapDestination(), portal.getSnmpTrapDestination())
				&& getDefaultIDriverUpdateInterval() == portal
						.getDefaultIDriverUpdateInterval()
				&& getSnmpTrapVersion() == portal.getSnmpTrapVersion()
				&& getSnmpTrapPort() == portal.getSnmpTrapPort()
				&& getSnmpTrapProtocol() == portal.getSnmpTrapProtocol()
				&& isSnmpTrapEnabled() == portal.isSnmpTrapEnabled()
				&& ObjectUtil.equals(getSnmpTrapCommunityString(),
						portal.getSnmpTrapCommunityString())
				&& getDefaultIHostConfig() == portal
						.getDefaultIHostConfig()
				&& getAuditDataPurgeThreshold() == portal
						.getAuditDataPurgeThreshold()
				&& getAuditDataDayRetentionPeriod() == portal
						.getAuditDataDayRetentionPeriod()
				&& getArchivedReportDayRetentionPeriod() == portal
						.getArchivedReportDayRetentionPeriod()
				&& isAutoRegistrationOn() == portal
						.isAutoRegistrationOn()
				&& ObjectUtil.equals(getDefaultHardwareMatchPercentage(), portal.getDefaultHardwareMatchPercentage())
				&& ObjectUtil.equals(getDefaultStatisticsCollectionInterval(), portal.getDefaultStatisticsCollectionInterval())
				&& isClientAddressUpdateOn() == portal.isClientAddressUpdateOn()
				&& getDefaultNumAutoDeleteDays() == portal.getDefaultNumAutoDeleteDays()
				&& isUsingVmwareViewNonPersistentDesktops() == portal.isUsingVmwareViewNonPersistentDesktops()
				&& ObjectUtil.equals(getProfileUnityActiveDirectoryGroup(), portal.getProfileUnityActiveDirectoryGroup())
				&& isCollectStationStatistics() == portal.isCollectStationStatistics()
				&& isUserPrivacyEnabled() == portal.isUserPrivacyEnabled()
				&& isMachinePrivacyEnabled() == portal.isMachinePrivacyEnabled()
				&& ObjectUtil.equals(getSupportCenterServer(), portal.getSupportCenterServer())
				&& ObjectUtil.equals(getSupportCenterPassword(), portal.getSupportCenterPassword())
				&& ObjectUtil.equals(getLicenseString(), portal.getLicenseString())
				&& ObjectUtil.equals(getDefaultSystemHealthCheckConfiguration(), portal.getDefaultSystemHealthCheckConfiguration())
				&& isMasterHub() == portal.isMasterHub()
				&& isPurgeSoftDeletedItems() == portal.isPurgeSoftDeletedItems()
				&& ObjectUtil.equals(getDefaultNetworkTestServers(), portal.getDefaultNetworkTestServers())
				&& ObjectUtil.equals(getDefaultUserDocFolders(), portal.getDefaultUserDocFolders())
				&& ObjectUtil.equals(getDefaultUserDocExtensions(), portal.getDefaultUserDocExtensions())
				&& ObjectUtil.equals(getDefaultStatisticsNumberOfProcesses(), portal.getDefaultStatisticsNumberOfProcesses())
				&& isVcopsExportApplications() == portal.isVcopsExportApplications()
				&& isVcopsExportUsers() == portal.isVcopsExportUsers()
				&& isVcopsExportMachines() == portal.isVcopsExportMachines()
				&& isVcopsUserMachineIntersection() == portal.isVcopsUserMachineIntersection()
				&& isVcopsInterfaceActive() == portal.isVcopsInterfaceActive()
				&& isVcopsMonitoringEnabled() == portal.isVcopsMonitoringEnabled()
				&& getSessionTimeoutMinutes() == portal.getSessionTimeoutMinutes()
				&& getMaximumNumberFailedLogins() == portal.getMaximumNumberFailedLogins()
				&& getLockedAccountRetryPeriodMinutes() == portal.getLockedAccountRetryPeriodMinutes()
				&& ObjectUtil.equals(getDefaultAdvancedWhitelist(), portal.getDefaultAdvancedWhitelist())
				&& isIgnoreSignatureFailures() == portal.isIgnoreSignatureFailures()
				&& Objects.equals(getDefaultDriverStatisticsOptions(), portal.getDefaultDriverStatisticsOptions())
				&& Objects.equals(getDefaultFromEmail(), portal.getDefaultFromEmail())
				&& Objects.equals(getDefaultFromName(), portal.getDefaultFromName())
				&& Objects.equals(getDefaultToEmail(), portal.getDefaultToEmail())
				&& ObjectUtil.equals(getDefaultTraceroutePorts(), portal.getDefaultTraceroutePorts())
				&& ObjectUtil.equals(getDefaultOptimizationProfileId(), portal.getDefaultOptimizationProfileId())
				&& ObjectUtil.equals(getDefaultOptimizationProfileExcludePaths(), portal.getDefaultOptimizationProfileExcludePaths())
				&& ObjectUtil.equals(getDefaultOptimizationProfileExcludeProcs(), portal.getDefaultOptimizationProfileExcludeProcs())
				&& ObjectUtil.equals(getDefaultOptimizationProfileRaiseList(), portal.getDefaultOptimizationProfileRaiseList())
				&& ObjectUtil.equals(getDefaultOptimizationProfileLowerList(), portal.getDefaultOptimizationProfileLowerList())
				&& ObjectUtil.equals(getDefaultOptimizationProfileTerminateList(), portal.getDefaultOptimizationProfileTerminateList())
				&& isDefaultOptimizationProfileActivityLogging() == portal.isDefaultOptimizationProfileActivityLogging()
				&& isDefaultOptimizationProfileMemoryTrimming() == portal.isDefaultOptimizationProfileMemoryTrimming()
				&& ObjectUtil.equals(getDefaultEventLogLogs(), portal.getDefaultEventLogLogs())
				&& ObjectUtil.equals(getDefaultEventLogLevels(), portal.getDefaultEventLogLevels())
				&& ObjectUtil.equals(getDefaultEventLogIds(), portal.getDefaultEventLogIds())
				&& isUpdateShortNames() == portal.isUpdateShortNames()
				&& ObjectUtil.equals(getDefaultApplicationProcessFilter(), portal.getDefaultApplicationProcessFilter())
				&& ObjectUtil.equals(getDefaultRemotePortFilter(), portal.getDefaultRemotePortFilter())
				&& ObjectUtil.equals(getDefaultIPAddressFilter(), portal.getDefaultIPAddressFilter())
				&& ObjectUtil.equals(getDefaultSubnetFilter(), portal.getDefaultSubnetFilter())
				&& ObjectUtil.equals(getDefaultDomainFilter(), portal.getDefaultDomainFilter())
				&& ObjectUtil.equals(getSmtpServer(), portal.getSmtpServer())
				&& ObjectUtil.equals(getSmtpUser(), portal.getSmtpUser())
				&& ObjectUtil.equals(getSmtpPassword(), portal.getSmtpPassword())
				&& getSmtpPort() == portal.getSmtpPort()
				&& ObjectUtil.equals(getSmtpEncryptionType(), portal.getSmtpEncryptionType())
				&& ObjectUtil.equals(getDefaultProcessFileWriteDetailLevel(), portal.getDefaultProcessFileWriteDetailLevel())
				&& ObjectUtil.equals(getDefaultProcessFileWriteDetailDepth(), portal.getDefaultProcessFileWriteDetailDepth())
				&& ObjectUtil.equals(getDefaultProcessFileWriteDetailProcesses(), portal.getDefaultProcessFileWriteDetailProcesses())
				&& ObjectUtil.equals(getDefaultProcessFileWriteDetailFolders(), portal.getDefaultProcessFileWriteDetailFolders())
				&& ObjectUtil.equals(getDefaultProcessFileWriteDetailCallbackCount(), portal.getDefaultProcessFileWriteDetailCallbackCount())
				&& ObjectUtil.equals(getDefaultProcessFileWriteDetailCallbackAfterLogin(), portal.getDefaultProcessFileWriteDetailCallbackAfterLogin())
				&& ObjectUtil.equals(getDefaultProcessFileWriteDetailOnlyWhenLoggedIn(), portal.getDefaultProcessFileWriteDetailOnlyWhenLoggedIn())
				&& ObjectUtil.equals(getDefaultProcessFileWriteDetailProcessOwner(), portal.getDefaultProcessFileWriteDetailProcessOwner())
				&& ObjectUtil.equals(getDefaultSpeedTestNetworkAddresses(), portal.getDefaultSpeedTestNetworkAddresses())
				&& Objects.equals(getDefaultSpeedTestFrequencyHours(), portal.getDefaultSpeedTestFrequencyHours())
				&& Objects.equals(getDefaultSpeedTestDaysOfWeek(), portal.getDefaultSpeedTestDaysOfWeek())
				&& Objects.equals(getDefaultSpeedTestDayStartOffsetMin(), portal.getDefaultSpeedTestDayStartOffsetMin())
				&& Objects.equals(getDefaultSpeedTestDayStopOffsetMin(), portal.getDefaultSpeedTestDayStopOffsetMin())
				&& Objects.equals(getDefaultDexConfiguration(), portal.getDefaultDexConfiguration())
				&& Objects.equals(getRealtimeDrilldownUrl(), portal.getRealtimeDrilldownUrl())
				&& isRollupActive() == portal.isRollupActive()
				&& isExpandStatTrends() == portal.isExpandStatTrends()
				&& isRealtimeDrilldownEnabled() == portal.isRealtimeDrilldownEnabled();
	}

	/**
	 * X509Certificate is an abstract class that JAXB cannot bind directly, so the adapter converts
	 * it to and from a form JAXB can write.
	 */
	@Override
	@XmlJavaTypeAdapter(X509CertificateAdapter.class)
	public X509Certificate getActivationCertificate() {
		return this.activationCertificate;
	}
	
	/**
	 * Uses the same certificate adapter as the activation certificate.
	 */
	@Override
	@XmlJavaTypeAdapter(X509CertificateAdapter.class)
	public X509Certificate getApiCertificate() {
		return this.apiCertificate;
	}

	/**
	 * PrivateKey is an interface, which JAXB cannot instantiate, so PrivateKeyAdapter supplies the
	 * conversion in both directions.
	 */
	@Override
	@XmlJavaTypeAdapter(PrivateKeyAdapter.class)
	public PrivateKey getActivationKey() {
		return this.activationKey;
	}
	
	/**
	 * The field behind this getter is transient for Java serialization, but the adapter on this
	 * getter maps the request for XML.
	 */
	@Override
	@XmlJavaTypeAdapter(PKCS10CertificationRequestAdapter.class)
	public PKCS10CertificationRequest getActivationRequest() {
		return this.activationRequest;
	}

	@Override
	public int getDefaultIDriverUpdateInterval() {
		return this.interval;
	}

	@Override
	public int getDefaultIHostConfig() {
		return this.defaultIHostConfig;
	}

	@Override
	public String getInviteUrl() {
		return this.inviteUrl;
	}

	@Override
	public String getMailRelay() {
		return this.mailRelay;
	}

	@Override
	public String getDefaultFromName() {
		return this.defaultFromName;
	}

	@Override
	public String getDefaultFromEmail() {
		return this.defaultFromEmail;
	}
	
	@Override
	public String getDefaultToEmail() {
		return this.defaultToEmail;
	}
	
	@Override
	public boolean getEmailAlerts() {
		return this.emailAlerts;
	}
	@Override
	public boolean getEmailSchedReports() {
		return this.emailSchedReports;
	}
	
	public void setEmailAlerts(boolean emailAlerts) {
		this.emailAlerts = emailAlerts;
	}

	public void setEmailSchedReports(boolean emailSchedReports) {
		this.emailSchedReports = emailSchedReports;
	}
	@Override
	public int getRealmId() {
		return this.realmId;
	}

	@Override
	public String getSnmpTrapCommunityString() {
		return this.snmpTrapCommunityString;
	}

	@Override
	public String getSnmpTrapDestination() {
		return this.snmpTrapDestination;
	}

	@Override
	public int getSnmpTrapPort() {
		return this.snmpTrapPort;
	}

	@Override
	public int getSnmpTrapProtocol() {
		return this.snmpTrapProtocol;
	}

	@Override
	public int getSnmpTrapVersion() {
		return this.snmpTrapVersion;
	}

	/**
	 * XmlTransient on the getter excludes this property from the XML mapping, so marshalled
	 * portals carry no health-check configuration, and an unmarshalled one holds null here until
	 * it is set.
	 */
	@Override
	@XmlTransient
	public SystemHealthCheckConfiguration getDefaultSystemHealthCheckConfiguration() {
		return this.systemHealthCheckConfiguration;
	}

	/**
	 * Builds the hash by XORing super.hashCode with one term per setting: object values add their
	 * own hashCode, or 0 when null, ints go in raw, and each boolean adds its own fixed constant
	 * when true and 0 when false. Because XOR is order-independent, the terms can be listed in any
	 * order. Example: with everything else fixed, turning autoRegistrationOn on flips the result
	 * by 292231, and turning it off restores the earlier hash. The two email flags use
	 * Boolean.hashCode instead, which is 1231 for true and 1237 for false, so they contribute even
	 * when false.
	 */
	@Override
	public int hashCode() {
		// Every value is read through its getter, as in equals, so a subclass that overrides a
		// getter changes both methods the same way.
		int hashCode = super.hashCode()
				^ (this.getInviteUrl() != null ? this.getInviteUrl().hashCode()
						: 0)
				^ this.getDefaultIDriverUpdateInterval()
				^ (this.getMailRelay() != null ? this.getMailRelay().hashCode()
						: 0) ^ this.getRealmId()
				^ (this.getSnmpTrapDestination() != null ? this
						.getSnmpTrapDestination().hashCode() : 0)
				^ this.getSnmpTrapVersion()
				^ this.getDefaultIHostConfig()
				^ this.getAuditDataPurgeThreshold()
				^ this.getAuditDataDayRetentionPeriod()
				^ this.getArchivedReportDayRetentionPeriod()
				^ (this.isAutoRegistrationOn() ? 292231 : 0)
				^ (this.getDefaultHardwareMatchPercentage() != null ? this.getDefaultHardwareMatchPercentage().hashCode() : 0)
				^ (this.getDefaultSystemHealthCheckConfiguration() != null ? this.getDefaultSystemHealthCheckConfiguration().hashCode() : 0)
				^ (this.getDefaultStatisticsCollectionInterval() != null ? this.getDefaultStatisticsCollectionInterval().hashCode() : 0)
				^ (this.isCollectStationStatistics() ? 92595 : 0)
				^ (this.isUsingVmwareViewNonPersistentDesktops() ? 682345 : 0)
				^ (this.getProfileUnityActiveDirectoryGroup() != null ? this.getProfileUnityActiveDirectoryGroup().hashCode() : 0)
				^ this.getDefaultNumAutoDeleteDays()
				^ (this.isUserPrivacyEnabled() ? 575722 : 0)
				^ (this.isMachinePrivacyEnabled() ? 123434 : 0)
				^ (this.getSupportCenterServer() != null ? this.getSupportCenterServer().hashCode() : 0)
				^ (this.getSupportCenterPassword() != null ? this.getSupportCenterPassword().hashCode() : 0)
				^ (this.getLicenseString() != null ? this.getLicenseString().hashCode() : 0)
				^ (this.isClientAddressUpdateOn() ? 87234 : 0)
				^ (this.isMasterHub() ? 929233 : 0)
				^ (this.isPurgeSoftDeletedItems() ? 86822 : 0)
				^ (this.getDefaultNetworkTestServers() != null ? this.getDefaultNetworkTestServers().hashCode() : 0)
				^ (this.getDefaultUserDocFolders() != null ? this.getDefaultUserDocFolders().hashCode() : 0)
				^ (this.getDefaultUserDocExtensions() != null ? this.getDefaultUserDocExtensions().hashCode() : 0)
				^ (this.getDefaultStatisticsNumberOfProcesses() != null ? this.getDefaultStatisticsNumberOfProcesses().hashCode() : 0)
				^ (this.isVcopsExportApplications() ? 2374234 : 0)
				^ (this.isVcopsExportUsers() ? 7235233 : 0)
				^ (this.isVcopsExportUsers() ? 92939492 : 0)
				^ (this.isVcopsInterfaceActive() ? 2123123 : 0)
				^ (this.isVcopsUserMachineIntersection() ? 92382373 : 0)
				^ (this.isVcopsMonitoringEnabled() ? 96929292 : 0)
				^ this.getSessionTimeoutMinutes()
				^ this.getMaximumNumberFailedLogins()
				^ this.getLockedAccountRetryPeriodMinutes()
				^ (this.getDefaultAdvancedWhitelist() != null ? this.getDefaultAdvancedWhitelist().hashCode() : 0)
				^ (this.isIgnoreSignatureFailures() ? 8289292 : 0)
				^ (this.getActivationCode() != null ? this.getActivationCode().hashCode() : 0)
				^ (this.getLegacyLicenseDate() != null ? this.getLegacyLicenseDate().hashCode() : 0)
				^ this.getMachineLicenseReclaimDays()
				^ this.getDefaultDriverStatisticsOptions()
				^ (this.getDefaultTraceroutePorts() != null ? this.getDefaultTraceroutePorts().hashCode() : 0)
				^ (this.getDefaultToEmail() != null ? this.getDefaultToEmail().hashCode() : 0)
				^ Boolean.valueOf(this.getEmailAlerts()).hashCode()
				^ Boolean.valueOf(this.getEmailSchedReports()).hashCode()
				^ (this.getDefaultFromEmail() != null ? this.getDefaultFromEmail().hashCode() : 0)
				^ (this.getDefaultFromName() != null ? this.getDefaultFromName().hashCode() : 0)
				^ (this.getDefaultOptimizationProfileId() != null ? this.getDefaultOptimizationProfileId().hashCode() : 0)
				^ (this.getDefaultOptimizationProfileExcludePaths() != null ? this.getDefaultOptimizationProfileExcludePaths().hashCode() : 0)
				^ (this.getDefaultOptimizationProfileExcludeProcs() != null ? this.getDefaultOptimizationProfileExcludeProcs().hashCode() : 0)
				^ (this.getDefaultOptimizationProfileRaiseList() != null ? this.getDefaultOptimizationProfileRaiseList().hashCode() : 0)
				^ (this.getDefaultOptimizationProfileLowerList() != null ? this.getDefaultOptimizationProfileLowerList().hashCode() : 0)
				^ (this.getDefaultOptimizationProfileTerminateList() != null ? this.getDefaultOptimizationProfileTerminateList().hashCode() : 0)
				^ (this.isDefaultOptimizationProfileActivityLogging() ? 346236324 : 0)
				^ (this.isDefaultOptimizationProfileMemoryTrimming() ? 336324 : 0)
				^ (this.getDefaultEventLogLogs() != null ? this.getDefaultEventLogLogs().hashCode() : 0)
				^ (this.getDefaultEventLogLevels() != null ? this.getDefaultEventLogLevels().hashCode() : 0)
				^ (this.getDefaultEventLogIds() != null ? this.getDefaultEventLogIds().hashCode() : 0)
				^ (this.isUpdateShortNames() ? 292374121 : 0)
				^ (this.getDefaultApplicationProcessFilter() != null ? this.getDefaultApplicationProcessFilter().hashCode() : 0)
				^ (this.getDefaultRemotePortFilter() != null ? this.getDefaultRemotePortFilter().hashCode() : 0)
				^ (this.getDefaultIPAddressFilter() != null ? this.getDefaultIPAddressFilter().hashCode() : 0)
				^ (this.getDefaultSubnetFilter() != null ? this.getDefaultSubnetFilter().hashCode() : 0)
				^ (this.getDefaultDomainFilter() != null ? this.getDefaultDomainFilter().hashCode() : 0)
				^ (this.getSmtpServer() != null ? this.getSmtpServer().hashCode() : 0)
				^ (this.getSmtpUser() != null ? this.getSmtpUser().hashCode() : 0)
				^ (this.getSmtpPassword() != null ? this.getSmtpPassword().hashCode() : 0)
				^ (this.getSmtpPort())
				^ (this.getSmtpEncryptionType() != null ? this.getSmtpEncryptionType().hashCode() : 0)
				^ (this.getDefaultProcessFileWriteDetailLevel() != null ? this.getDefaultProcessFileWriteDetailLevel().hashCode() : 0)
				^ (this.getDefaultProcessFileWriteDetailDepth() != null ? this.getDefaultProcessFileWriteDetailDepth().hashCode() : 0)
				^ (this.getDefaultProcessFileWriteDetailProcesses() != null ? this.getDefaultProcessFileWriteDetailProcesses().hashCode() : 0)
				^ (this.getDefaultProcessFileWriteDetailFolders() != null ? this.getDefaultProcessFileWriteDetailFolders().hashCode() : 0)
				^ (this.getDefaultProcessFileWriteDetailCallbackCount() != null ? this.getDefaultProcessFileWriteDetailCallbackCount().hashCode() : 0)
				^ (this.getDefaultProcessFileWriteDetailCallbackAfterLogin() != null ? this.getDefaultProcessFileWriteDetailCallbackAfterLogin().hashCode() : 0)
				^ (this.getDefaultProcessFileWriteDetailOnlyWhenLoggedIn() != null ? this.getDefaultProcessFileWriteDetailOnlyWhenLoggedIn().hashCode() : 0)
				^ (this.getDefaultProcessFileWriteDetailProcessOwner() != null ? this.getDefaultProcessFileWriteDetailProcessOwner().hashCode() : 0)
				^ (this.getDefaultSpeedTestNetworkAddresses() != null ? this.getDefaultSpeedTestNetworkAddresses().hashCode() : 0)
				^ (this.getDefaultSpeedTestFrequencyHours() != null ? this.getDefaultSpeedTestFrequencyHours().hashCode() : 0)
				^ (this.getDefaultSpeedTestDaysOfWeek() != null ? this.getDefaultSpeedTestDaysOfWeek().hashCode() : 0)
				^ (this.getDefaultSpeedTestDayStartOffsetMin() != null ? this.getDefaultSpeedTestDayStartOffsetMin().hashCode() : 0)
				^ (this.getDefaultSpeedTestDayStopOffsetMin() != null ? this.getDefaultSpeedTestDayStopOffsetMin().hashCode() : 0)
				^ (this.getDefaultDexConfiguration() != null ? this.getDefaultDexConfiguration().hashCode() : 0)
				^ (this.getRealtimeDrilldownUrl() != null ? this.getRealtimeDrilldownUrl().hashCode() : 0)
				^ (this.isRollupActive() ? 8243823 : 0)
				^ (this.isExpandStatTrends() ? 2438823 : 0)
				^ (this.isRealtimeDrilldownEnabled() ? 9239393 : 0)
				;
		return hashCode;
	}

	@Override
	public boolean isAutoRegistrationOn() {
		return this.autoRegistrationOn;
	}

	@Override
	public boolean isClientAddressUpdateOn() {
		return this.clientAddressUpdate;
	}

	@Override
	public boolean isSnmpTrapEnabled() {
		return this.snmpTrapEnabled;
	}

	/**
	 * Stores the certificate object as given; setValues passes the source's own instance here.
	 */
	@Override
	public void setActivationCertificate(X509Certificate activationCertificate) {
		this.activationCertificate = activationCertificate;
	}
	
	@Override
	public void setApiCertificate(X509Certificate apiCertificate) {
		this.apiCertificate = apiCertificate;
	}

	@Override
	public void setActivationKey(PrivateKey activationKey) {
		this.activationKey = activationKey;
	}
	
	@Override
	public void setActivationRequest(PKCS10CertificationRequest activationRequest) {
	    this.activationRequest = activationRequest;
	}

	@Override
	public void setAutoRegistrationOn(boolean isAutoRegistrationOn) {
		this.autoRegistrationOn = isAutoRegistrationOn;
	}

	@Override
	public void setClientAddressUpdateOn(boolean clientAddressUpdateOn) {
		this.clientAddressUpdate = clientAddressUpdateOn;
	}

	@Override
	public void setDefaultIDriverUpdateInterval(int interval) {
		this.interval = interval;
	}

	@Override
	public void setDefaultIHostConfig(int defaultIHostConfig) {
		this.defaultIHostConfig = defaultIHostConfig;
	}

	@Override
	public void setInviteUrl(String inviteUrl) {
		this.inviteUrl = inviteUrl;
	}

	@Override
	public void setMailRelay(String mailRelay) {
		this.mailRelay = mailRelay;
	}

	@Override
	public void setDefaultFromName(String name) {
		this.defaultFromName = name;
	}

	@Override
	public void setDefaultFromEmail(String email) {
		this.defaultFromEmail = email;
	}

	@Override
	public void setDefaultToEmail(String email) {
		this.defaultToEmail = email;
	}
	@Override
	public void setRealmId(int realmId) {
		this.realmId = realmId;
	}

	@Override
	public void setSnmpTrapCommunityString(String snmpTrapCommunityString) {
		this.snmpTrapCommunityString = snmpTrapCommunityString;
	}

	@Override
	public void setSnmpTrapDestination(String snmpDestination) {
		this.snmpTrapDestination = snmpDestination;
	}

	@Override
	public void setSnmpTrapEnabled(boolean snmpTrapEnabled) {
		this.snmpTrapEnabled = snmpTrapEnabled;
	}

	@Override
	public void setSnmpTrapPort(int snmpTrapPort) {
		this.snmpTrapPort = snmpTrapPort;
	}

	@Override
	public void setSnmpTrapProtocol(int snmpTrapProtocol) {
		this.snmpTrapProtocol = snmpTrapProtocol;
	}

	@Override
	public void setSnmpTrapVersion(int snmpTrapVersion) {
		this.snmpTrapVersion = snmpTrapVersion;
	}

	/**
	 * Stores the reference it is given; setValues is where a clone is taken.
	 */
	@Override
	public void setDefaultSystemHealthCheckConfiguration(
			SystemHealthCheckConfiguration systemHealthCheckConfiguration) {
		this.systemHealthCheckConfiguration = systemHealthCheckConfiguration;
	}

	/**
	 * Copies settings from source when it is a Portal, after super.setValues has copied the
	 * inherited state. For any other DataObject only the superclass part changes.
	 * resetOwnedObjects is only forwarded to super. Numbers, flags, strings and enums are assigned
	 * directly, and the certificates, key, request and Date are shared. Lists and sets are rebuilt
	 * and the two configuration objects cloned, so later changes to those on either object do not
	 * reach the other.
	 */
	@Override
	public void setValues(DataObject source, boolean resetOwnedObjects) {
		super.setValues(source, resetOwnedObjects);
		// A source that is not a Portal leaves every field declared in this class untouched.
		if (source instanceof Portal) {
			setInviteUrl(((Portal) source).getInviteUrl());
			setRealmId(((Portal) source).getRealmId());
			setDefaultIDriverUpdateInterval(((Portal) source)
					.getDefaultIDriverUpdateInterval());
			setMailRelay(((Portal) source).getMailRelay());
			setSnmpTrapDestination(((Portal) source)
					.getSnmpTrapDestination());
			setSnmpTrapVersion(((Portal) source).getSnmpTrapVersion());
			setSnmpTrapPort(((Portal) source).getSnmpTrapPort());
			setSnmpTrapProtocol(((Portal) source).getSnmpTrapProtocol());
			setSnmpTrapEnabled(((Portal) source).isSnmpTrapEnabled());
			setDefaultFromName(((Portal) source)
					.getDefaultFromName());
			setDefaultToEmail(((Portal) source)
					.getDefaultToEmail());
			setDefaultFromEmail(((Portal) source)
					.getDefaultFromEmail());
			// Both email flags go through the setters declared on this class, because the Portal
			// getters shown here return plain booleans.
			setEmailAlerts(((Portal) source)
					.getEmailAlerts());
			setEmailSchedReports(((Portal) source)
					.getEmailSchedReports());
			setSnmpTrapCommunityString(((Portal) source)
					.getSnmpTrapCommunityString());
			// The key, request and certificate objects are shared with source rather than copied.
			// apiCertificate is not assigned by this method and keeps its current value.
			setActivationKey(((Portal) source).getActivationKey());
			setActivationRequest(((Portal) source).getActivationRequest());
			setActivationCertificate(((Portal) source).getActivationCertificate());
			setAuditDataPurgeThreshold(((Portal) source)
					.getAuditDataPurgeThreshold());
			setArchivedReportDayRetentionPeriod(((Portal) source)
					.getArchivedReportDayRetentionPeriod());
			setAuditDataDayRetentionPeriod(((Portal) source)
					.getAuditDataDayRetentionPeriod());
			setDefaultIDriverUpdateInterval(((Portal) source).getDefaultIDriverUpdateInterval());
			setAutoRegistrationOn(((Portal) source).isAutoRegistrationOn());
			setDefaultHardwareMatchPercentage(((Portal) source).getDefaultHardwareMatchPercentage());
			setDefaultStatisticsCollectionInterval(((Portal) source).getDefaultStatisticsCollectionInterval());
			// The health-check configuration is cloned when present, so the two portals do not
			// share that object; a null on source stays null here.
			setDefaultSystemHealthCheckConfiguration(((Portal) source).getDefaultSystemHealthCheckConfiguration() != null ? (SystemHealthCheckConfiguration) ((Portal) source).getDefaultSystemHealthCheckConfiguration().clone() : null);
			setCollectStationStatistics(((Portal) source).isCollectStationStatistics());
			setDefaultNumAutoDeleteDays(((Portal) source).getDefaultNumAutoDeleteDays());
			setProfileUnityActiveDirectoryGroup(((Portal) source).getProfileUnityActiveDirectoryGroup());
			setUsingVmwareViewNonPersistentDesktops(((Portal) source).isUsingVmwareViewNonPersistentDesktops());
			setLicenseString(((Portal) source).getLicenseString());
			setUserPrivacyEnabled(((Portal) source).isUserPrivacyEnabled());
			setSupportCenterServer(((Portal) source).getSupportCenterServer());
			setSupportCenterPassword(((Portal) source).getSupportCenterPassword());
			setMachinePrivacyEnabled(((Portal) source).isMachinePrivacyEnabled());
			setMasterHub(((Portal) source).isMasterHub());
			setPurgeSoftDeletedItems(((Portal) source).isPurgeSoftDeletedItems());
			// Each list is copied into a new ArrayList and then passed through the setter, which
			// also drops duplicates. The copy is therefore independent of source's list and
			// duplicate-free even when source's list is not; for example ["a","a","b"] becomes
			// ["a","b"].
			setDefaultNetworkTestServers(((Portal) source).getDefaultNetworkTestServers() != null ? new ArrayList<>(((Portal) source).getDefaultNetworkTestServers()) : null);
			setDefaultUserDocFolders(((Portal) source).getDefaultUserDocFolders() != null ? new ArrayList<>(((Portal) source).getDefaultUserDocFolders()) : null);
			setDefaultUserDocExtensions(((Portal) source).getDefaultUserDocExtensions() != null ? new ArrayList<>(((Portal) source).getDefaultUserDocExtensions()) : null);
			setDefaultStatisticsNumberOfProcesses(((Portal) source).getDefaultStatisticsNumberOfProcesses());
			setVcopsExportApplications(((Portal) source).isVcopsExportApplications());
			setVcopsExportUsers(((Portal) source).isVcopsExportUsers());
			setVcopsExportMachines(((Portal) source).isVcopsExportMachines());
			setVcopsMonitoringEnabled(((Portal) source).isVcopsMonitoringEnabled());
			setVcopsInterfaceActive(((Portal) source).isVcopsInterfaceActive());
			setVcopsUserMachineIntersection(((Portal) source).isVcopsUserMachineIntersection());
			setSessionTimeoutMinutes(((Portal) source).getSessionTimeoutMinutes());
			setMaximumNumberFailedLogins(((Portal) source).getMaximumNumberFailedLogins());
			setLockedAccountRetryPeriodMinutes(((Portal) source).getLockedAccountRetryPeriodMinutes());
			setIgnoreSignatureFailures(((Portal) source).isIgnoreSignatureFailures());
			// Uses the source's resolved code, so when source holds only a code set, the first
			// element of that set becomes this object's single code; activationCodes itself is not
			// copied.
			setActivationCode(((Portal) source).getActivationCode());
			setLegacyLicenseDate(((Portal) source).getLegacyLicenseDate());
			setUserLicenseReclaimDays(((Portal) source).getUserLicenseReclaimDays());
			setMachineLicenseReclaimDays(((Portal) source).getMachineLicenseReclaimDays());
			// The whitelist gets a new ArrayList so that adding or removing blocks on one portal
			// leaves the other alone.
			setDefaultAdvancedWhitelist(((Portal) source).getDefaultAdvancedWhitelist() != null ? new ArrayList<>(((Portal) source).getDefaultAdvancedWhitelist()) : null);
			setDefaultDriverStatisticsOptions(((Portal) source).getDefaultDriverStatisticsOptions());
			// Unlike the other collections, a null set on source leaves this object's current
			// traceroute ports in place instead of clearing them.
			if (((Portal) source).getDefaultTraceroutePorts() != null) {
				setDefaultTraceroutePorts(new HashSet<>(((Portal) source).getDefaultTraceroutePorts()));
			}
			setDefaultOptimizationProfileId(((Portal) source).getDefaultOptimizationProfileId());
			setDefaultOptimizationProfileExcludePaths(((Portal) source).getDefaultOptimizationProfileExcludePaths() != null ? new HashSet<>(((Portal) source).getDefaultOptimizationProfileExcludePaths()) : null);
			setDefaultOptimizationProfileExcludeProcs(((Portal) source).getDefaultOptimizationProfileExcludeProcs() != null ? new HashSet<>(((Portal) source).getDefaultOptimizationProfileExcludeProcs()) : null);
			setDefaultOptimizationProfileActivityLogging(((Portal) source).isDefaultOptimizationProfileActivityLogging());
			setDefaultOptimizationProfileMemoryTrimming(((Portal) source).isDefaultOptimizationProfileMemoryTrimming());
			setDefaultOptimizationProfileRaiseList(((Portal) source).getDefaultOptimizationProfileRaiseList() != null ? new HashSet<>(((Portal) source).getDefaultOptimizationProfileRaiseList()) : null);
			setDefaultOptimizationProfileLowerList(((Portal) source).getDefaultOptimizationProfileLowerList() != null ? new HashSet<>(((Portal) source).getDefaultOptimizationProfileLowerList()) : null);
			setDefaultOptimizationProfileTerminateList(((Portal) source).getDefaultOptimizationProfileTerminateList() != null ? new HashSet<>(((Portal) source).getDefaultOptimizationProfileTerminateList()) : null);
			setDefaultEventLogLogs(((Portal) source).getDefaultEventLogLogs() != null ? new HashSet<>(((Portal) source).getDefaultEventLogLogs()) : null);
			setDefaultEventLogLevels(((Portal) source).getDefaultEventLogLevels() != null ? new HashSet<>(((Portal) source).getDefaultEventLogLevels()) : null);
			setDefaultEventLogIds(((Portal) source).getDefaultEventLogIds() != null ? new HashSet<>(((Portal) source).getDefaultEventLogIds()) : null);
			setUpdateShortNames(((Portal) source).isUpdateShortNames());
			setDefaultApplicationProcessFilter(((Portal) source).getDefaultApplicationProcessFilter() != null ? new HashSet<>(((Portal) source).getDefaultApplicationProcessFilter()) : null);
			setDefaultRemotePortFilter(((Portal) source).getDefaultRemotePortFilter() != null ? new HashSet<>(((Portal) source).getDefaultRemotePortFilter()) : null);
			setDefaultIPAddressFilter(((Portal) source).getDefaultIPAddressFilter() != null ? new HashSet<>(((Portal) source).getDefaultIPAddressFilter()) : null);
			setDefaultSubnetFilter(((Portal) source).getDefaultSubnetFilter() != null ? new HashSet<>(((Portal) source).getDefaultSubnetFilter()) : null);
			setDefaultDomainFilter(((Portal) source).getDefaultDomainFilter() != null ? new HashSet<>(((Portal) source).getDefaultDomainFilter()) : null);
			// The location flag is copied along with the filter sets, which each get a new HashSet
			// above.
			setLocationDataInitialized(((Portal) source).isLocationDataInitialized());
			setHourlyRollupDataRetentionPeriodDays(((Portal) source).getHourlyRollupDataRetentionPeriodDays());
			setDailyRollupDataRetentionPeriodDays(((Portal) source).getDailyRollupDataRetentionPeriodDays());
			setWeeklyRollupDataRetentionPeriodDays(((Portal) source).getWeeklyRollupDataRetentionPeriodDays());
			setMonthlyRollupDataRetentionPeriodDays(((Portal) source).getMonthlyRollupDataRetentionPeriodDays());
			setYearlyRollupDataRetentionPeriodDays(((Portal) source).getYearlyRollupDataRetentionPeriodDays());
			setSmtpServer(((Portal) source).getSmtpServer());
			setSmtpUser(((Portal) source).getSmtpUser());
			setSmtpPassword(((Portal) source).getSmtpPassword());
			setSmtpPort(((Portal) source).getSmtpPort());
			setSmtpEncryptionType(((Portal) source).getSmtpEncryptionType());
			setDefaultProcessFileWriteDetailLevel(((Portal) source).getDefaultProcessFileWriteDetailLevel());
			setDefaultProcessFileWriteDetailDepth(((Portal) source).getDefaultProcessFileWriteDetailDepth());
			// The file-write-detail process and folder sets are copied into new HashSets; the
			// level, depth, callback and owner values beside them are assigned directly.
			setDefaultProcessFileWriteDetailProcesses(((Portal) source).getDefaultProcessFileWriteDetailProcesses() != null ? new HashSet<>(((Portal) source).getDefaultProcessFileWriteDetailProcesses()) : null);
			setDefaultProcessFileWriteDetailFolders(((Portal) source).getDefaultProcessFileWriteDetailFolders() != null ? new HashSet<>(((Portal) source).getDefaultProcessFileWriteDetailFolders()) : null);
			setDefaultProcessFileWriteDetailCallbackCount(((Portal) source).getDefaultProcessFileWriteDetailCallbackCount());
			setDefaultProcessFileWriteDetailCallbackAfterLogin(((Portal) source).getDefaultProcessFileWriteDetailCallbackAfterLogin());
			setDefaultProcessFileWriteDetailOnlyWhenLoggedIn(((Portal) source).getDefaultProcessFileWriteDetailOnlyWhenLoggedIn());
			setDefaultProcessFileWriteDetailProcessOwner(((Portal) source).getDefaultProcessFileWriteDetailProcessOwner());
			// DexConfiguration is cloned in the same way as the health-check configuration, so the
			// two portals do not share the top-level object.
			setDefaultDexConfiguration(((Portal) source).getDefaultDexConfiguration() != null ? ((Portal) source).getDefaultDexConfiguration().clone() : null);
			// The speed-test address and day sets are copied into new HashSets, while the offset
			// and frequency Integers are assigned as they are.
			setDefaultSpeedTestNetworkAddresses(((Portal) source).getDefaultSpeedTestNetworkAddresses() != null ? new HashSet<>(((Portal) source).getDefaultSpeedTestNetworkAddresses()) : null);
			setDefaultSpeedTestDaysOfWeek(((Portal) source).getDefaultSpeedTestDaysOfWeek() != null ? new HashSet<>(((Portal) source).getDefaultSpeedTestDaysOfWeek()) : null);
			setDefaultSpeedTestDayStartOffsetMin(((Portal) source).getDefaultSpeedTestDayStartOffsetMin());
			setDefaultSpeedTestDayStopOffsetMin(((Portal) source).getDefaultSpeedTestDayStopOffsetMin());
			setDefaultSpeedTestFrequencyHours(((Portal) source).getDefaultSpeedTestFrequencyHours());
			setRealtimeDrilldownEnabled(((Portal) source).isRealtimeDrilldownEnabled());
			setRealtimeDrilldownUrl(((Portal) source).getRealtimeDrilldownUrl());
			setRollupActive(((Portal) source).isRollupActive());
			setExpandStatTrends(((Portal) source).isExpandStatTrends());
		}
	}

	public StorableJob getDataExportStorableJob() {
		return dataExportStorableJob;
	}

	public void setDataExportStorableJob(StorableJob dataExportStorableJob) {
		this.dataExportStorableJob = dataExportStorableJob;
	}

	/**
	 * Produces the options message from getIdentityOptionsAuditMessage using the default settings
	 * in a fixed argument order. getAuditMessageValues builds the same message from the same
	 * arguments, so a change to one argument list needs the same change in the other to keep both
	 * texts alike.
	 */
	@Override
	public String getCidPropertiesAuditMessage() {
		return getIdentityOptionsAuditMessage(getDefaultIDriverUpdateInterval(),
				getDefaultIHostConfig(),
				getDefaultSystemHealthCheckConfiguration(),
				getDefaultStatisticsCollectionInterval(),
				getDefaultDriverStatisticsOptions(),
				getDefaultStatisticsNumberOfProcesses(),
				getDefaultApplicationProcessFilter(), 
				getDefaultRemotePortFilter(), 
				getDefaultIPAddressFilter(), 
				getDefaultDomainFilter(), 
				getDefaultUserDocFolders(), 
				getDefaultUserDocExtensions(),
				getDefaultNetworkTestServers(),
				getDefaultTraceroutePorts(),
				getDefaultEventLogLogs(),
				getDefaultEventLogLevels(),
				getDefaultEventLogIds(),
				getDefaultNumAutoDeleteDays(),
				getDefaultCidRetentionPeriodDays(),
				getDefaultCidMaxUploadCount(),
				getDefaultProcessFileWriteDetailLevel(),
				getDefaultProcessFileWriteDetailDepth(),
				getDefaultProcessFileWriteDetailProcesses(),
				getDefaultProcessFileWriteDetailCallbackCount(),
				getDefaultProcessFileWriteDetailCallbackAfterLogin(),
				getDefaultProcessFileWriteDetailOnlyWhenLoggedIn(),
				getDefaultProcessFileWriteDetailProcessOwner(),
				getDefaultProcessFileWriteDetailFolders(),
				getDefaultSpeedTestDaysOfWeek(),
				getDefaultSpeedTestFrequencyHours(),
				getDefaultSpeedTestNetworkAddresses(),
				getDefaultSpeedTestDayStartOffsetMin(),
				getDefaultSpeedTestDayStopOffsetMin(),
				getDefaultDexConfiguration());
	}
	
	/**
	 * Returns the values for this object's audit message: the same options message as
	 * getCidPropertiesAuditMessage, followed by eight portal-level values. SMTP server and user
	 * fall back to an empty string when null. The SMTP password itself is never included: it
	 * becomes the literal "not-displayed" when set and "" when null. Example: server null, port
	 * 25, user "ops" and password "x" yield "", 25, "ops", "not-displayed" in the last four slots.
	 */
	@Override
	protected Object[] getAuditMessageValues() {
		return new Object[] {
				getIdentityOptionsAuditMessage(getDefaultIDriverUpdateInterval(),
						getDefaultIHostConfig(),
						getDefaultSystemHealthCheckConfiguration(),
						getDefaultStatisticsCollectionInterval(),
						getDefaultDriverStatisticsOptions(),
						getDefaultStatisticsNumberOfProcesses(),
						getDefaultApplicationProcessFilter(), 
						getDefaultRemotePortFilter(), 
						getDefaultIPAddressFilter(), 
						getDefaultDomainFilter(), 
						getDefaultUserDocFolders(), 
						getDefaultUserDocExtensions(),
						getDefaultNetworkTestServers(),
						getDefaultTraceroutePorts(),
						getDefaultEventLogLogs(),
						getDefaultEventLogLevels(),
						getDefaultEventLogIds(),
						getDefaultNumAutoDeleteDays(),
						getDefaultCidRetentionPeriodDays(),
						getDefaultCidMaxUploadCount(),
						getDefaultProcessFileWriteDetailLevel(),
						getDefaultProcessFileWriteDetailDepth(),
						getDefaultProcessFileWriteDetailProcesses(),
						getDefaultProcessFileWriteDetailCallbackCount(),
						getDefaultProcessFileWriteDetailCallbackAfterLogin(),
						getDefaultProcessFileWriteDetailOnlyWhenLoggedIn(),
						getDefaultProcessFileWriteDetailProcessOwner(),
						getDefaultProcessFileWriteDetailFolders(),
						getDefaultSpeedTestDaysOfWeek(),
						getDefaultSpeedTestFrequencyHours(),
						getDefaultSpeedTestNetworkAddresses(),
						getDefaultSpeedTestDayStartOffsetMin(),
						getDefaultSpeedTestDayStopOffsetMin(),
						getDefaultDexConfiguration()),
				isAutoRegistrationOn(), 
				getAuditDataPurgeThreshold(),
				getAuditDataDayRetentionPeriod(),
				getArchivedReportDayRetentionPeriod(),
				getSmtpServer() != null ? getSmtpServer() : "",
				getSmtpPort(),
				getSmtpUser() != null ? getSmtpUser() : "",
				getSmtpPassword() != null ? "not-displayed" : ""
				};
	}

	@Override
	public Short getDefaultHardwareMatchPercentage() {
		return defaultHardwareMatchPercentage;
	}

	@Override
	public void setDefaultHardwareMatchPercentage(Short defaultHardwareMatchPercentage) {
		this.defaultHardwareMatchPercentage = defaultHardwareMatchPercentage;
	}

	@Override
	public Integer getDefaultStatisticsCollectionInterval() {
		return defaultStatisticsCollectionInterval;
	}

	@Override
	public void setDefaultStatisticsCollectionInterval(Integer defaultStatisticsCollectionInterval) {
		this.defaultStatisticsCollectionInterval = defaultStatisticsCollectionInterval;
	}

	@Override
	public boolean isMasterHub() {
		return masterHub;
	}

	/**
	 * Replaces the true default set when the object was created.
	 */
	@Override
	public void setMasterHub(boolean isMaster) {
		masterHub = isMaster;
	}

	/**
	 * Each list entry is written to XML as its own defaultNetworkTestServer element.
	 */
	@Override
	@XmlElement(name = "defaultNetworkTestServer")
	public List<String> getDefaultNetworkTestServers() {
		return networkServers;
	}

	/**
	 * Removes duplicates while keeping the order of first occurrence; for example ["s1","s2","s1"]
	 * is stored as ["s1","s2"]. The stored list is the new one built by the stream, not the
	 * caller's list, and null stays null.
	 */
	@Override
	public void setDefaultNetworkTestServers(List<String> servers) {
		networkServers = servers != null ? servers.stream().distinct().collect(Collectors.toList()) : null;
	}

	@Override
	public List<String> getDefaultUserDocFolders() {
		return defaultUserDocFolders;
	}

	/**
	 * Same deduplication as setDefaultNetworkTestServers, applied to the folder list.
	 */
	@Override
	public void setDefaultUserDocFolders(List<String> defaultUserDocFolders) {
		this.defaultUserDocFolders = defaultUserDocFolders != null ? defaultUserDocFolders.stream().distinct().collect(Collectors.toList()) : null;
	}

	@Override
	public List<String> getDefaultUserDocExtensions() {
		return defaultUserDocExtensions;
	}

	@Override
	public void setDefaultUserDocExtensions(List<String> defaultUserDocExtensions) {
		this.defaultUserDocExtensions = defaultUserDocExtensions != null ? defaultUserDocExtensions.stream().distinct().collect(Collectors.toList()) : null;
	}

	/**
	 * The event-log sets are stored and returned by reference, unlike the list setters above;
	 * setValues is what takes copies.
	 */
	@Override
	public Set<String> getDefaultEventLogLogs() {
		return defaultEventLogLogs;
	}

	@Override
	public void setDefaultEventLogLogs(Set<String> defaultEventLogLogs) {
		this.defaultEventLogLogs = defaultEventLogLogs;
	}

	@Override
	public Set<String> getDefaultEventLogLevels() {
		return defaultEventLogLevels;
	}

	@Override
	public void setDefaultEventLogLevels(Set<String> defaultEventLogLevels) {
		this.defaultEventLogLevels = defaultEventLogLevels;
	}

	@Override
	public Set<String> getDefaultEventLogIds() {
		return defaultEventLogIds;
	}

	@Override
	public void setDefaultEventLogIds(Set<String> defaultEventLogIds) {
		this.defaultEventLogIds = defaultEventLogIds;
	}

	public boolean doLogChanges() {
		return false;
	}

	/**
	 * Filter sets that setValues copies into new HashSets, while the setters below keep the
	 * caller's set.
	 */
	private Set<String> defaultApplicationProcessFilter;
	private Set<String> defaultRemotePortFilter;
	private Set<String> defaultIPAddressFilter;
	private Set<String> defaultSubnetFilter;
	private Set<String> defaultDomainFilter;
	private boolean locationDataInitialized;
	
	@Override
	public Set<String> getDefaultApplicationProcessFilter() {
		return defaultApplicationProcessFilter;
	}

	@Override
	public void setDefaultApplicationProcessFilter(Set<String> defaultApplicationProcessFilter) {
		this.defaultApplicationProcessFilter = defaultApplicationProcessFilter;
	}

	@Override
	public Set<String> getDefaultRemotePortFilter() {
		return defaultRemotePortFilter;
	}

	@Override
	public void setDefaultRemotePortFilter(Set<String> defaultRemotePortFilter) {
		this.defaultRemotePortFilter = defaultRemotePortFilter;
	}

	@Override
	public Set<String> getDefaultIPAddressFilter() {
		return defaultIPAddressFilter;
	}

	@Override
	public void setDefaultIPAddressFilter(Set<String> defaultIPAddressFilter) {
		this.defaultIPAddressFilter = defaultIPAddressFilter;
	}
	
	@Override
	public Set<String> getDefaultSubnetFilter() {
		return defaultSubnetFilter;
	}

	@Override
	public void setDefaultSubnetFilter(Set<String> defaultSubnetFilter) {
		this.defaultSubnetFilter = defaultSubnetFilter;
	}

	@Override
	public Set<String> getDefaultDomainFilter() {
		return defaultDomainFilter;
	}

	@Override
	public void setDefaultDomainFilter(Set<String> defaultDomainFilter) {
		this.defaultDomainFilter = defaultDomainFilter;
	}

	@Override
	public boolean isLocationDataInitialized() {
		return locationDataInitialized;
	}

	@Override
	public void setLocationDataInitialized(boolean locationDataInitialized) {
		this.locationDataInitialized = locationDataInitialized;
	}

	/**
	 * SMTP connection settings. smtpPort is 0 until set, and the password is kept in plain form;
	 * in this class, masking happens in getAuditMessageValues.
	 */
	private String smtpServer;
	private String smtpUser;
	private String smtpPassword;
	private int smtpPort;
	/**
	 * Defaults to NONE so that a new portal has an encryption type before one is set; the setter
	 * stores whatever it is given, null included.
	 */
	private SmtpEncryptionType smtpEncryptionType = SmtpEncryptionType.NONE;

	/**
	 * Return the stored values unchanged, including the plain password.
	 */
	@Override
	public String getSmtpServer() {
		return smtpServer;
	}

	@Override
	public String getSmtpUser() {
		return smtpUser;
	}

	@Override
	public String getSmtpPassword() {
		return smtpPassword;
	}

	@Override
	public int getSmtpPort() {
		return smtpPort;
	}

	@Override
	public void setSmtpServer(String smtpServer) {
		this.smtpServer = smtpServer;
	}

	@Override
	public void setSmtpUser(String smtpUser) {
		this.smtpUser = smtpUser;
	}

	@Override
	public void setSmtpPassword(String smtpPassword) {
		this.smtpPassword = smtpPassword;
	}

	/**
	 * No range check is made; 0, the default, is stored and reported as it is.
	 */
	@Override
	public void setSmtpPort(int smtpPort) {
		this.smtpPort = smtpPort;	}

	@Override
	public SmtpEncryptionType getSmtpEncryptionType() {
		return smtpEncryptionType;
	}

	@Override
	public void setSmtpEncryptionType(SmtpEncryptionType smtpEncryptionType) {
		this.smtpEncryptionType = smtpEncryptionType;
	}

	/**
	 * Defaults to NONE. This field and the next two back the DefaultProcessFileWriteDetail level,
	 * depth and processes accessors under names without the default prefix.
	 */
	private FileWriteDetail.Level processFileWriteDetailLevel = FileWriteDetail.Level.NONE;
	private Integer processFileWriteDetailDepth;
	private Set<String> processFileWriteDetailProcesses;
	private Set<String> defaultProcessFileWriteDetailFolders;
	private Integer defaultProcessFileWriteDetailCallbackCount;
	private Boolean defaultProcessFileWriteDetailCallbackAfterLogin;
	private Boolean defaultProcessFileWriteDetailOnlyWhenLoggedIn;
	private FileWriteDetail.ProcessOwner defaultProcessFileWriteDetailProcessOwner;
	/**
	 * Cloned by setValues, while the accessor pair below shares the instance with callers.
	 */
	private DexConfiguration defaultDexConfiguration;

	/**
	 * Speed-test schedule settings. The days and address sets are copied into new HashSets by
	 * setValues, the three Integer values are assigned directly, and hashCode counts each null as
	 * 0.
	 */
	private Set<Integer> defaultSpeedTestDaysOfWeek;
	private Integer defaultSpeedTestFrequencyHours;
	private Set<String> defaultSpeedTestNetworkAddresses;
	private Integer defaultSpeedTestDayStartOffsetMin;
	private Integer defaultSpeedTestDayStopOffsetMin;
	/**
	 * These booleans default to false, and each adds its own constant to hashCode when true.
	 */
	private boolean realtimeDrilldownEnabled;
	private String realtimeDrilldownUrl;
	private boolean rollupActive;
	private boolean expandStatTrends;
	
	@Override
	public boolean isRealtimeDrilldownEnabled() {
		return realtimeDrilldownEnabled;
	}

	@Override
	public void setRealtimeDrilldownEnabled(boolean realtimeDrilldownEnabled) {
		this.realtimeDrilldownEnabled = realtimeDrilldownEnabled;
	}

	@Override
	public String getRealtimeDrilldownUrl() {
		return realtimeDrilldownUrl;
	}

	@Override
	public void setRealtimeDrilldownUrl(String url) {
		this.realtimeDrilldownUrl = url;
	}

	@Override
	public Set<Integer> getDefaultSpeedTestDaysOfWeek() {
		return defaultSpeedTestDaysOfWeek;
	}

	@Override
	public void setDefaultSpeedTestDaysOfWeek(Set<Integer> defaultSpeedTestDaysOfWeek) {
		this.defaultSpeedTestDaysOfWeek = defaultSpeedTestDaysOfWeek;
	}

	@Override
	public Integer getDefaultSpeedTestDayStartOffsetMin() {
		return defaultSpeedTestDayStartOffsetMin;
	}

	@Override
	public void setDefaultSpeedTestDayStartOffsetMin(Integer defaultSpeedTestDayStartOffsetMin) {
		this.defaultSpeedTestDayStartOffsetMin = defaultSpeedTestDayStartOffsetMin;
	}

	@Override
	public Integer getDefaultSpeedTestDayStopOffsetMin() {
		return defaultSpeedTestDayStopOffsetMin;
	}

	@Override
	public void setDefaultSpeedTestDayStopOffsetMin(Integer defaultSpeedTestDayStopOffsetMin) {
		this.defaultSpeedTestDayStopOffsetMin = defaultSpeedTestDayStopOffsetMin;
	}

	@Override
	public void setDefaultSpeedTestFrequencyHours(Integer defaultSpeedTestFrequencyHours) {
		this.defaultSpeedTestFrequencyHours = defaultSpeedTestFrequencyHours;
	}	

	/**
	 * Marked transient, so Java serialization skips it. setValues, equals and hashCode never read
	 * it, so its map stays with this instance only.
	 */
	private transient Map<String,String> driverOptionsTransientValues;
	

	@Override
	public Integer getDefaultSpeedTestFrequencyHours() {
		return defaultSpeedTestFrequencyHours;
	}

	@Override
	public Set<String> getDefaultSpeedTestNetworkAddresses() {
		return defaultSpeedTestNetworkAddresses;
	}

	@Override
	public void setDefaultSpeedTestNetworkAddresses(Set<String> defaultSpeedTestNetworkAddresses) {
		this.defaultSpeedTestNetworkAddresses = defaultSpeedTestNetworkAddresses;
	}
	
	@Override
	public FileWriteDetail.Level getDefaultProcessFileWriteDetailLevel() {
		return processFileWriteDetailLevel;
	}

	/**
	 * The level starts as NONE rather than null, but this setter stores null if it is given one.
	 */
	@Override
	public void setDefaultProcessFileWriteDetailLevel(FileWriteDetail.Level level) {
		this.processFileWriteDetailLevel = level;
	}

	@Override
	public Integer getDefaultProcessFileWriteDetailDepth() {
		return processFileWriteDetailDepth;
	}

	@Override
	public void setDefaultProcessFileWriteDetailDepth(Integer depth) {
		this.processFileWriteDetailDepth = depth;
	}

	public Map<String, String> getDriverOptionsTransientValues() {
		return driverOptionsTransientValues;
	}

	public void setDriverOptionsTransientValues(Map<String,String> driverOptionsTransientValues) {
		this.driverOptionsTransientValues = driverOptionsTransientValues;
	}

	/**
	 * Returns the held instance; setValues is the path that clones it.
	 */
	@Override
	public DexConfiguration getDefaultDexConfiguration() {
		return defaultDexConfiguration;
	}

	@Override
	public void setDefaultDexConfiguration(DexConfiguration defaultDexConfiguration) {
		this.defaultDexConfiguration = defaultDexConfiguration;
	}

	@Override
	public boolean isRollupActive() {
		return rollupActive;
	}

	@Override
	public void setRollupActive(boolean rollupActive) {
		this.rollupActive = rollupActive;
	}

	@Override
	public boolean isExpandStatTrends() {
		return expandStatTrends;
	}

	@Override
	public void setExpandStatTrends(boolean expandStatTrends) {
		this.expandStatTrends = expandStatTrends;
	}

	@Override
	public Set<String> getDefaultProcessFileWriteDetailProcesses() {
		return processFileWriteDetailProcesses;
	}

	/**
	 * Stores the caller's set by reference; setValues passes in a new HashSet copy instead.
	 */
	@Override
	public void setDefaultProcessFileWriteDetailProcesses(Set<String> processFileWriteDetailProcesses) {
		this.processFileWriteDetailProcesses = processFileWriteDetailProcesses;
	}

	@Override
	public void setDefaultProcessFileWriteDetailCallbackCount(Integer defaultProcessFileWriteDetailCallbackCount) {
		this.defaultProcessFileWriteDetailCallbackCount = defaultProcessFileWriteDetailCallbackCount;
	}

	@Override
	public Integer getDefaultProcessFileWriteDetailCallbackCount() {
		return this.defaultProcessFileWriteDetailCallbackCount;
	}

	@Override
	public void setDefaultProcessFileWriteDetailCallbackAfterLogin(Boolean defaultProcessFileWriteDetailCallbackAfterLogin) {
		this.defaultProcessFileWriteDetailCallbackAfterLogin = defaultProcessFileWriteDetailCallbackAfterLogin;
	}

	@Override
	public Boolean getDefaultProcessFileWriteDetailCallbackAfterLogin() {
		return this.defaultProcessFileWriteDetailCallbackAfterLogin; 
	}
	
}
