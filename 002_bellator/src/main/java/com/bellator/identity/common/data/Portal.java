package com.bellator.identity.common.data;

import com.bellator.common.net.CidrBlock;
import com.bellator.identity.common.data.jaxb.adapters.PortalAdapter;
import com.bellator.identity.common.data.stats.DexConfiguration;
import com.bellator.identity.common.data.stats.FileWriteDetail;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.bouncycastle.jce.PKCS10CertificationRequest;

/**
 * Defines the contract for a Portal instance.
 */
@XmlJavaTypeAdapter(PortalAdapter.class)
public interface Portal extends AuditableDataObject {
    
    /**
     * The default mail relay.
	 */
	public static final String DEFAULT_MAIL_RELAY = "smtp.your.provider"; // $codepro.audit.disable publicStaticMutable
    
	/**
	 * Temporary cert and key used during the activation process.
	 * <p/>
	 * <strong>Note:</strong> During the portal activation process, the
	 * portal's temporary activation certificate serves as a unique id, and the
	 * Activation Certificate field will contain this temporary certificate so
	 * that it may be sent to the Supplier Customer Portal via the network agent.
	 * <p/>
	 * The "temp" portalId isn't changed to the permanent portalId until
	 * the newly signed certificate from the Supplier Customer Portal is
	 * installed after activation.
	 * 
	 * @return the activation certificate
	 */
	public X509Certificate getActivationCertificate();
		
	/**
	 * Sets the currently assigned activation certificate.
	 * 
	 * @param activationCertificate Activation certificate
	 */
	public void setActivationCertificate(X509Certificate activationCertificate);
	
	/**
	 * SSL certificate and key used by Exporters to connect using the Digital Employee Workspace API.
	 * 
	 * @return the Digital Employee Workspace API encryption certificate 
	 */
	public X509Certificate getApiCertificate();
	
	/**
	 * Sets the API SSL certificate used by the API Authenticator to allow
	 * connecting Exporters to authenticate via SSL using this certificate.
	 * 
	 * @param apiCertificate Certificate used to validate API client connections. 
	 */
	public void setApiCertificate(X509Certificate apiCertificate);
	
	/**
	 * @return the activation private key for the active activation Certificate
	 */
	public PrivateKey getActivationKey();
	
	/**
	 * Sets the currently assigned activation key.
	 * 
	 * @param activationKey The unique key for this activation.
	 */
	public void setActivationKey(PrivateKey activationKey);
	
	/**
	 * Request to generate next available activation certificate.
	 * 
	 * @return the activation certificate request
	 */
	public PKCS10CertificationRequest getActivationRequest();
	
	/**
	 * Sets the currently assigned activation request. This is used to pass
	 * the newly generated activation certificate request to the exporter
	 * to be sent to the IPS Server.  Once the IPS Server signs and returns
	 * a new distinguished activation certificate to the exporter, the new
	 * cert replaces the current temp cert/key while still using the same
	 * private and public key pair.
	 * 
	 * @param activationRequest Pending activation request to be set. 
	 */
	public void setActivationRequest(PKCS10CertificationRequest activationRequest);
	    
    /**
     * Returns the portal's default iDriver update interval.
     * 
     * @return the portal's default iDriver update interval.
     */
    public int getDefaultIDriverUpdateInterval();
    
    /**
     * Sets the portal's default iDriver update interval.
     * 
     * @param defaultIDriverUpdateInterval The portal's default iDriver update interval.
     */
    public void setDefaultIDriverUpdateInterval(int defaultIDriverUpdateInterval);
    
    /**
     * Returns the default iHost configuration.
     * 
     * @return the default iHost configuration.
     */
    public int getDefaultIHostConfig();
    
    /**
     * Sets the default iHost configuration.
     * 
     * @param defaultIHostConfig The default iHost configuration.
     */
    public void setDefaultIHostConfig(int defaultIHostConfig);
    
    /**
     * Returns the URL to the activation page the manager should point users to for activation.
     * 
     * @return the URL to the activation page the manager should point users to for activation.
     */
    public String getInviteUrl();
    
    /**
     * Sets the URL to the activation page the manager should point users to for activation.
     * 
     * @param inviteUrl URL to the activation page the manager should point users to for activation.
     */
    public void setInviteUrl(String inviteUrl);
    
    /**
     * Returns the mail relay.
     * 
     * @return the mail relay.
     */
    public String getMailRelay();
    
    /**
     * Sets the portal's mail relay.
     * 
     * @param mailRelay The portal's mail relay.
     */
    public void setMailRelay(String mailRelay);
    
    /**
     * Returns the default 'from' name for emails.
     * 
     * @return the default 'from' name for emails.
     */
    public String getDefaultFromName();
    
    /**
     * Sets the default 'from' name for emails.
     * 
     * @param defaultFromName The default 'from' name for emails.
     */
    public void setDefaultFromName(String defaultFromName);
    
    /**
     * Returns the default 'from' address for emails.
     * 
     * @return the default 'from' address for emails.
     */
    public String getDefaultFromEmail();
    
    /**
     * Sets the default 'from' address for emails.
     * 
     * @param defaultFromEmail The default 'from' address for emails.
     */
    public void setDefaultFromEmail(String defaultFromEmail);
    
    /**
     * Returns the default 'to' address for emails.
     * 
     * @return the default 'to' address for emails.
     */
    public String getDefaultToEmail();
    
    /**
     * Sets the default 'to' address for emails.
     * 
     * @param defaultToEmail The default 'to' address for emails.
     */
    public void setDefaultToEmail(String defaultToEmail);
    
    /**
     * Returns true if Email Alerts is enabled.
     * 
     * @return true if Email Alerts is enabled.
     */
    public boolean getEmailAlerts();
    
    /**
     * Returns true if emailing of scheduled reports is enabled.
     * 
     * @return true if emailing of scheduled reports is enabled.
     */
    public boolean getEmailSchedReports();
        
    /**
     * Returns the portal's realm id.
     *
     * @return The portal's realm id.
     */
    public int getRealmId();
    
    /**
     * Sets the portal's realm id.
     *
     * @param realmId The portal's realm id.
     */
    public void setRealmId(int realmId);
    
    /**
     * Returns the SNMP trap community string.
     * 
     * @return the SNMP trap community string.
     */
    public String getSnmpTrapCommunityString();
    
    /**
     * Sets the SNMP trap community string.
     * 
     * @param snmpTrapCommunityString the SNMP trap community string.
     */
    public void setSnmpTrapCommunityString(String snmpTrapCommunityString);
    
    /**
     * Returns the SNMP trap destination.
     * 
     * @return the SNMP trap destination.
     */
    public String getSnmpTrapDestination();
    
    /**
     * Sets the SNMP trap destination.
     * 
     * @param snmpTrapDestination the SNMP trap destination.
     */
    public void setSnmpTrapDestination(String snmpTrapDestination);
    
    /**
     * Returns the SNMP trap port.
     * 
     * @return the SNMP trap port.
     */
    public int getSnmpTrapPort();
    
    /**
     * Sets the SNMP trap port.
     * 
     * @param snmpTrapPort the SNMP trap port.
     */
    public void setSnmpTrapPort(int snmpTrapPort);
    
    /**
     * Returns the SNMP trap protocol.
     * 
     * @return the SNMP trap protocol.
     */
    public int getSnmpTrapProtocol();
    
    /**
     * Sets the SNMP trap protocol.
     * 
     * @param snmpTrapProtocol the SNMP trap protocol.
     */
    public void setSnmpTrapProtocol(int snmpTrapProtocol);
     
    /**
     * Returns the SNMP trap version.
     * 
     * @return the SNMP trap version.
     */
    public int getSnmpTrapVersion();
    
    /**
     * Sets the SNMP trap version.
     * 
     * @param snmpTrapVersion the SNMP trap version.
     */
    public void setSnmpTrapVersion(int snmpTrapVersion);
    
    /**
     * Returns the default system health check configuration.
     *
     * @return The default system health check configuration.
     */
    public SystemHealthCheckConfiguration getDefaultSystemHealthCheckConfiguration();
    
    /**
     * Sets the default system health check configuration.
     * 
     * @param defaultSystemHealthCheckConfiguration The default system health check configuration.
     */
    public void setDefaultSystemHealthCheckConfiguration(SystemHealthCheckConfiguration defaultSystemHealthCheckConfiguration);
    
    /**
     * Returns true if auto-registration is enabled for this portal.
     * 
     * @return the Auto Registration on flag.
     */
    public boolean isAutoRegistrationOn();
    
    /**
     * Sets the Auto Registration on flag.
     * 
     * @param autoRegistrationOn The Auto Registration on flag.
     */
    public void setAutoRegistrationOn(boolean autoRegistrationOn);
    
    /**
     * Returns true if clients update their IP address to the server.
     * 
     * @return true if clients update their IP address to the server.
     */
    public boolean isClientAddressUpdateOn();
    
    /**
     * Sets whether clients update their IP address to the server.
     * 
     * @param clientAddressUpdateOn true if clients update their IP address to the server.
     */
    public void setClientAddressUpdateOn(boolean clientAddressUpdateOn);
    
    /**
     * Returns true if SNMP Trap is enabled.
     * 
     * @return true if SNMP Trap is enabled.
     */
    public boolean isSnmpTrapEnabled();
    
    /**
     * Sets whether SNMP Trap should be enabled.
     * 
     * @param snmpTrapEnabled true if SNMP Trap should be enabled.
     */
    public void setSnmpTrapEnabled(boolean snmpTrapEnabled);
    
    /**
     * Returns the default options for which types of data driver should collect.
     * 
     * @return the default options for which types of data driver should collect.
     */
    public int getDefaultDriverStatisticsOptions();
    
    /**
     * Sets the default options for which types of data driver should collect.
     * 
     * @param defaultDriverStatisticsOptions the default options for which types of data driver should collect.
     */
    public void setDefaultDriverStatisticsOptions(int defaultDriverStatisticsOptions);
    
    /**
     * Defaults settings for auditing.
     */
    public int getAuditDataPurgeThreshold();
    
    /**
     * Pairs with getAuditDataPurgeThreshold. This interface fixes no unit or range for the
     * threshold.
     */
    public void setAuditDataPurgeThreshold(int auditDataPurgeThreshold);
    
    /**
     * Retention for archived reports, in days by name. No negative or zero sentinel is defined for
     * it here, unlike getDefaultCidRetentionPeriodDays, where negative means unlimited.
     */
    public int getArchivedReportDayRetentionPeriod();
    
    /**
     * Pairs with getArchivedReportDayRetentionPeriod; the value is taken as a count of days.
     */
    public void setArchivedReportDayRetentionPeriod(int archivedReportDayRetentionPeriod);
    
    /**
     * Retention for audit data, in days by name. It is separate from getAuditDataPurgeThreshold,
     * so both must be set for auditing defaults.
     */
    public int getAuditDataDayRetentionPeriod();
    
    /**
     * Pairs with getAuditDataDayRetentionPeriod; the value is taken as a count of days.
     */
    public void setAuditDataDayRetentionPeriod(int auditDataDayRetentionPeriod);
    
    /**
     * Returns the default hardware match percentage for new devices.
     * 
     * @return the default hardware match percentage for new devices.
     */
    public Short getDefaultHardwareMatchPercentage();
    
    /**
     * Sets the default hardware match percentage for new devices.
     * 
     * @param defaultHardwareMatchPercentage the default hardware match percentage for new devices.
     */
    public void setDefaultHardwareMatchPercentage(Short defaultHardwareMatchPercentage);
    
    /**
     * Returns the default Statistics Collection Interval (in minutes).
     * 
     * @return the default Statistics Collection Interval (in minutes).
     */
    public Integer getDefaultStatisticsCollectionInterval();
    
    /**
     * Sets the default Statistics Collection Interval (in minutes).
     * 
     * @param defaultStatisticsCollectionInterval the default Statistics Collection Interval (in minutes).
     */
    public void setDefaultStatisticsCollectionInterval(Integer defaultStatisticsCollectionInterval);
    
    /**
     * Returns true if Station Statistics will be collected.
     * 
     * @return true if Station Statistics will be collected.
     */
    public boolean isCollectStationStatistics();
    
    /**
     * Sets whether station statistics data should be collected.
     * 
     * @param collectStationStatistics whether station statistics data should be collected.
     */
    public void setCollectStationStatistics(boolean collectStationStatistics);
    
    /**
     * Returns the default number of days detailed detection data is retained before it is incorporated
     * into rollup data.  If a negative value is specified, data is retained forever before being incorporated into
     * rollup data.
     * 
     * @return the default number of days detailed detection data is retained before it is incorporated into 
     * rollup data.
     */
    public int getDefaultNumAutoDeleteDays();
    
    /**
     * Sets the default number of days detailed detection data is retained before it is incorporated
     * into rollup data.  If a negative value is specified, data is retained forever before being incorporated into
     * rollup data.
     * 
     * @param defaultNumAutoDeleteDays the default number of days detailed detection data is retained before it is incorporated 
     * into rollup data.
     */
    public void setDefaultNumAutoDeleteDays(int defaultNumAutoDeleteDays);
    
    /**
     * Returns true if VMware View non-persistent desktops are in use.
     * 
     * @return true if VMware View non-persistent desktops are in use.
     */
    public boolean isUsingVmwareViewNonPersistentDesktops();
    
    /**
     * Sets whether or not VMware View non-persistent desktops are in use.
     * 
     * @param usingVmwareViewNonPersistentDesktops whether or not VMware View non-persistent desktops are in use.
     */
    public void setUsingVmwareViewNonPersistentDesktops(boolean usingVmwareViewNonPersistentDesktops);

    /**
     * Returns the currently configured Profile Unity Active Directory group name
     */
    public String getProfileUnityActiveDirectoryGroup();
    
    /**
     * Sets the Profile Unity Active Directory group name
     */
    public void setProfileUnityActiveDirectoryGroup(String profileUnityActiveDirectoryGroup);

    /**
     * Returns the iPortal license details.
     * 
     * @return iPortal license details.
     */
    public String getLicenseString();
    
    /**
     * Sets the raw iPortal license details.
     * 
     * @param licenseString Customer license.
     */
    public void setLicenseString(String licenseString);

    /**
     * Returns whether user privacy is enabled.
     * 
     * @return whether user privacy is enabled.
     */
    public boolean isUserPrivacyEnabled();
    
    /**
     * Sets whether user privacy is enabled.
     * 
     * @param userPrivacyEnabled whether user privacy is enabled.
     */
    public void setUserPrivacyEnabled(boolean userPrivacyEnabled);
    
    /**
     * Returns whether machine privacy is enabled.
     * 
     * @return whether machine privacy is enabled.
     */
    public boolean isMachinePrivacyEnabled();
    
    /**
     * Sets whether machine privacy is enabled.
     * 
     * @param machinePrivacyEnabled whether machine privacy is enabled.
     */
    public void setMachinePrivacyEnabled(boolean machinePrivacyEnabled);

    /**
     * Returns the Support Center server IP address or machine name.
     * 
     * @return the Support Center server IP address or machine name.
     */
    public String getSupportCenterServer();
    
    /**
     * Sets the Support Center server IP address or machine name.
     * 
     * @param supportCenterServer the Support Center server IP address or machine name.
     */
    public void setSupportCenterServer(String supportCenterServer);

    /**
     * Returns the Support Center server password. This is used by the Support Center iHost sessions
     * launched by the Exporter to gain access to a machine's desktop.
     * 
     * @return the Support Center server password.
     */
    public String getSupportCenterPassword();
    
    /**
     * Sets the Support Center server password. This is used by the Support Center iHost sessions
     * launched by the Exporter to gain access to a machine's desktop.
     * 
     * @param supportCenterPassword the Support Center server password.
     */
    public void setSupportCenterPassword(String supportCenterPassword);
    
    /**
     * Gets whether or not this portal is a master hub
     * 
     * @return whether or not this portal is a master hub
     */
    public boolean isMasterHub();
    
    /**
     * Sets whether or not this portal is a master hub
     * 
     * @param isMasterHub whether or not this portal is a master hub
     */
    public void setMasterHub(boolean isMasterHub);
    
    /**
     * List of default Network Test Servers.
     * 
     * @return list of default Network Test Servers.
     */
    public List<String> getDefaultNetworkTestServers();
    
    /**
     * Sets list of default Network Test Servers.
     * 
     * @param defaultNetworkTestServers list of default Network Test Servers.
     */
    public void setDefaultNetworkTestServers(List<String> defaultNetworkTestServers);

    /**
     * List of the top-level default User Document Folders to collect on machines.
     * 
     * @return list of the top-level default User Document Folders to collect on machines.
     */
    public List<String> getDefaultUserDocFolders();
    
    /**
     * Sets list of the top-level User Document Folders to collect on machines.
     * 
     * @param userDocFolders list of the top-level User Document Folders to collect on machines.
     */
    public void setDefaultUserDocFolders(List<String> userDocFolders);
    
    /**
     * List of the default file extensions to collect for User Documents.
     * 
     * @return the default File extensions to collect for User Documents.
     */
    public List<String> getDefaultUserDocExtensions();
    
    /**
     * Sets the list of the default File extensions to collect for User Documents.
     * 
     * @param extensions The default File extensions to collect for User Documents.
     */
    public void setDefaultUserDocExtensions(List<String> extensions);

    /**
     * Returns the default number of processes to collect when running a <i>Launch Session</i>
     * 
     * @return the default number of processes to collect when running a <i>Launch Session</i>
     */
    public Integer getDefaultStatisticsNumberOfProcesses();
    
    /**
     * Sets the default number of processes to collect when running a <i>Launch Session</i>
     * 
     * @param numberOfProcesses The default number of processes to collect when running a <i>Launch Session</i>
     */
    public void setDefaultStatisticsNumberOfProcesses(Integer numberOfProcesses);
    
    /**
     * If set, portal purges soft deleted Dashboards etc. at regular interval.
     * 
     * @return If set, portal purges soft deleted Dashboards etc. at regular interval.
     */
    public boolean isPurgeSoftDeletedItems();
    
    /**
     * Sets whether the portal should purge deleted Dashboards etc. periodically.
     * 
     * @param purgeSoftDeletedItems whether the portal should purge deleted Dashboards etc. periodically.
     */
    public void setPurgeSoftDeletedItems(boolean purgeSoftDeletedItems);
    
    /**
     * If set, portal will export data to vCOPS application.
     * 
     * @return If set, portal will export data to vCOPS application.
     */
    public boolean isVcopsMonitoringEnabled();
    
    /**
     * Sets whether to emit data to vCOPS integration.
     * 
     * @param vcopsMonitoringEnabled whether to emit data to vCOPS integration.
     */
    public void setVcopsMonitoringEnabled(boolean vcopsMonitoringEnabled);
    
    /**
     * Returns whether the vCOPS Integration is active.
     * 
     * @return whether the vCOPS Integration is active.
     */
    public boolean isVcopsInterfaceActive();
    
    /**
     * Sets whether the vCOPS Integration is active.
     * 
     * @param vcopsInterfaceActive whether the vCOPS Integration is active.
     */
    public void setVcopsInterfaceActive(boolean vcopsInterfaceActive);
    
    /**
     * Returns whether vCOPS Adapter should export application data.
     * 
     * @return whether vCOPS Adapter should export application data.
     */
    public boolean isVcopsExportApplications();
    
    /**
     * Sets vCOPS Adapter should export application data.
     * 
     * @param vcopsExportApplications vCOPS Adapter should export application data.
     */
    public void setVcopsExportApplications(boolean vcopsExportApplications);
    
    /**
     * Returns whether vCOPS Adapter should export users.
     * 
     * @return whether vCOPS Adapter should export users.
     */
    public boolean isVcopsExportUsers();
    
    /**
     * Sets vCOPS Adapter should export users.
     * 
     * @param vcopsExportUsers vCOPS Adapter should export users.
     */
    public void setVcopsExportUsers(boolean vcopsExportUsers);
    
    /**
     * Returns whether vCOPS Adapter should export machines.
     * 
     * @return whether vCOPS Adapter should export machines.
     */
    public boolean isVcopsExportMachines();
    
    /**
     * Sets vCOPS Adapter should export machines.
     * 
     * @param vcopsExportMachines vCOPS Adapter should export machines.
     */
    public void setVcopsExportMachines(boolean vcopsExportMachines);
    
    /**
     * Returns whether vCOPS Adapter should create user to machine relationships.
     * 
     * @return whether vCOPS Adapter should create user to machine relationships.
     */
    public boolean isVcopsUserMachineIntersection();
    
    /**
     * Sets vCOPS Adapter should create user to machine relationships.
     * 
     * @param vcopsUserMachineIntersection vCOPS Adapter should create user to machine relationships.
     */
    public void setVcopsUserMachineIntersection(boolean vcopsUserMachineIntersection);



    /**
     * Returns the session timeout in minutes of inactivity for logged in users.
     *
     * @return the session timeout in minutes of inactivity.
     */
    public int getSessionTimeoutMinutes();


    /**
     * Sets the session timeout in minutes for logged in user.
     *
     * @param sessionTimeoutMinutes the session timeout in minutes of inactivity
     */
    public void setSessionTimeoutMinutes(int sessionTimeoutMinutes);



    /**
     * Returns the number of failed logins attempts allowed of a user.
     * 
     * @return Number of failed logins allowed.
     */
    public int getMaximumNumberFailedLogins();

    /**
     * Sets the number of failed login attempts allowed of a user.
     */
    public void setMaximumNumberFailedLogins(int maximumNumberFailedLogins);

    // retry period for locked accounts
    public int getLockedAccountRetryPeriodMinutes();

    /**
     * Sets the retry period for locked accounts.
     */
	 public void setLockedAccountRetryPeriodMinutes(int lockedAccountRetryPeriodMinutes);
	 
     /**
      * Returns whether or not to ignore signature failures when installing new packages.
      * 
      * @return whether or not to ignore signature failures when installing new packages.
      */
    public boolean isIgnoreSignatureFailures();
    
    /**
     * Sets whether or not to ignore signature failures when installing new packages.
     * 
     * @param ignoreSignatureFailures whether or not to ignore signature failures when installing new packages.
     */
    public void setIgnoreSignatureFailures(boolean ignoreSignatureFailures);
    
    /**
     * Returns the Advanced Action whitelist. An empty collection indicates access is allowed to
     * all IP addresses or Subnets.
     * 
     * @return the Advanced Action whitelist. An empty collection indicates access is allowed to
     * all IP addresses or Subnets.
     */
    public Collection<CidrBlock> getDefaultAdvancedWhitelist();
    
    /**
     * Sets the Advanced Action whitelist. An empty collection indicates access is allowed to
     * all IP addresses or Subnets.
     * 
     * @param defaultAdvancedWhitelist the Advanced Action whitelist. An empty collection indicates access is allowed to
     * all IP addresses or Subnets.
     */
    public void setDefaultAdvancedWhitelist(Collection<CidrBlock> defaultAdvancedWhitelist);
    
    /**
     * Returns the default number of days that CID collected files should be retained.  
     * 
     * @return File CID default retention time period in days.  Negative values indicate
     * unlimited time.  A 0 value indicates that previous CID files are deleted when
     * CID collects new data for a policy.
     */
    public int getDefaultCidRetentionPeriodDays();
    
    /**
     * Sets the default number of days that CID collected files should be retained.  A negative value indicates
     * unlimited retention.  A zero value indicates that the latest set of CID collected file data should be retained.
     * 
     * @param days The number of days to retain file data.
     */
    public void setDefaultCidRetentionPeriodDays(int days);
    
    /**
     * Returns the default CID max file upload count.
     * 
     * @return the default CID max file upload count.
     */
    public int getDefaultCidMaxUploadCount();
    
    /**
     * Sets the default CID max file upload count. A value of 0 means an unlimited number of files.
     * 
     * @param maxUploadCount the default CID max file upload count.
     */
    public void setDefaultCidMaxUploadCount(int maxUploadCount);
    
    /**
     * Returns the most recently added activation code.
     * 
     * @return the most recently added activation code.
     */
    public String getActivationCode();
    
    /**
     * Returns the Activation Codes.  In order to activate a new item
     * (exporter, etc.) against the Supplier Customer Portal, we need to
     * keep these codes until the exporter is actually successfully
     * activated against the Supplier Customer Portal.  By stashing the
     * last code used in the Portal, once the exporter is successfully
     * activated using the activation code, the activation code is removed.
     */
    public Set<String> getActivationCodes();
    
    /**
     * Sets the activation codes.
     * 
     * @param activationCodes The activation codes.
     */
    public void setActivationCodes(Set<String> activationCodes);
    
    /**
     * Returns the date that the legacy license expires.
     */
    public Date getLegacyLicenseDate();
    
    /**
     * Sets the value returned by getLegacyLicenseDate, the date the legacy license expires.
     */
    public void setLegacyLicenseDate(Date legacyLicenseDate);
    
    /**
     * The number of days after which managed items (policies, user groups, machine 
     * groups) will be reclaimed from available licenses. 
     * 
     * @return the machine license reclaim threshold.
     */
    public int getMachineLicenseReclaimDays();
    
    /**
     * Sets the machine license reclaim threshold.
     * 
     * @param days the machine license reclaim threshold 
     */
    public void setMachineLicenseReclaimDays(int days);
    
    /**
     * The number of days after which managed items (policies, user groups, machine 
     * groups) will be reclaimed from available licenses. 
     * 
     * @return the user license reclaim threshold 
     */
    public int getUserLicenseReclaimDays();
    
    /**
     * Sets the user license reclaim threshold
     * 
     * @param days the user license reclaim threshold 
     */
    public void setUserLicenseReclaimDays(int days);

    /**
     * Returns the default ports that will be used for traceroute tests when custom ports 
     * are not specified.
     * 
     * @return the default ports that will be used for traceroute tests when custom ports 
     * are not specified.
     */
    public Set<Integer> getDefaultTraceroutePorts();

    /**
     * Sets the default ports that will be used for traceroute tests when custom ports 
     * are not specified.
     * 
     * @param defaultTraceroutePorts the default ports that will be used for traceroute tests when custom ports 
     * are not specified.
     */
    public void setDefaultTraceroutePorts(Set<Integer> defaultTraceroutePorts);

    /**
     * Returns the default collector group id to submit data to.
     * 
     * @return the default collector group id to submit data to.
     */
    public Integer getDefaultCollectorGroupId();

    /**
     * Sets the collector group id to submit data to.
     * 
     * @param id The default collector group id to submit data to.
     */
    public void setDefaultCollectorGroupId(Integer id);

    /* 
     * Rollup data retention periods. These periods are used for viewing data in bar graphs and other charts.  Clearing data 
     * at intervals longer than the retention time is done by the portal to keep the rollup data tables
     * from constantly growing.  The minimum retention periods needed are 1 day for hourly, 1 week for daily, 
     * 1 month for weekly, 3 months for monthly, and 1 year for yearly data.  A -1 value indicates that data 
     * is retained forever.
     */

    /**
     * @return the hourly data retention period in days.
     */
    public int getHourlyRollupDataRetentionPeriodDays();
    
    /**
     * Sets the hourly data retention period in days.
     */
    public void setHourlyRollupDataRetentionPeriodDays(int hourlyRollupDataRetentionPeriodDays);
    
    /**
     * @return the daily data retention period in days.
     */
    public int getDailyRollupDataRetentionPeriodDays();
    
    /**
     * Sets the daily data retention period in days.
     */
    public void setDailyRollupDataRetentionPeriodDays(int dailyRollupDataRetentionPeriodDays);

    /**
     * @return the weekly data retention period in days.
     */
    public int getWeeklyRollupDataRetentionPeriodDays();
    
    /**
     * Sets the weekly data retention period in days.
     */
    public void setWeeklyRollupDataRetentionPeriodDays(int weeklyRollupDataRetentionPeriodDays);
    
    /**
     * @return the monthly data retention period in days.
     */
    public int getMonthlyRollupDataRetentionPeriodDays();
    
    /**
     * Sets the monthly data retention period in days.
     */
    public void setMonthlyRollupDataRetentionPeriodDays(int monthlyRollupDataRetentionPeriodDays);

    /**
     * @return the yearly data retention period in days.
     */
    public int getYearlyRollupDataRetentionPeriodDays();
    
    /**
     * Sets the yearly data retention period in days.
     */
    public void setYearlyRollupDataRetentionPeriodDays(int yearlyRollupDataRetentionPeriodDays);

    /**
     * Returns the default optimization profile id for new policy sets.
     * 
     * @return the default optimization profile id for new policy sets.
     */
    public Integer getDefaultOptimizationProfileId();
    
    /**
     * Sets the default optimization profile id for new policy sets.
     * 
     * @param id the default optimization profile id for new policy sets.
     */
    public void setDefaultOptimizationProfileId(Integer id);

    /**
     * Returns the default 'optimize directory exclusion' set for new Optimization profiles.
     * 
     * @return the default 'optimize directory exclusion' set for new Optimization profiles.
     */
    public Set<String> getDefaultOptimizationProfileExcludePaths();
    
    /**
     * Sets the default 'optimize directory exclusion' set for new Optimization profiles.
     * 
     * @param paths The default 'optimize directory exclusion' set for new Optimization profiles.
     */
    public void setDefaultOptimizationProfileExcludePaths(Set<String> paths);

    /**
     * Returns the default 'optimize process exclusion' set for new Optimization profiles.
     * 
     * @return the default 'optimize process exclusion' set for new Optimization profiles.
     */
    public Set<String> getDefaultOptimizationProfileExcludeProcs();
    
    /**
     * Sets the default 'optimize process exclusion' set for new Optimization profiles.
     * 
     * @param procs The default 'optimize process exclusion' set for new Optimization profiles.
     */
    public void setDefaultOptimizationProfileExcludeProcs(Set<String> procs);

    /**
     * Returns the default 'optimize priority raise' set for new Optimization profiles.
     * 
     * @return the default 'optimize priority raise' set for new Optimization profiles.
     */
    public Set<String> getDefaultOptimizationProfileRaiseList();
    
    /**
     * Sets the default 'optimize priority raise' set for new Optimization profiles.
     * 
     * @param list The default 'optimize priority raise' set for new Optimization profiles.
     */
    public void setDefaultOptimizationProfileRaiseList(Set<String> list);

    /**
     * Returns the default 'optimize priority lower' set for new Optimization profiles.
     * 
     * @return the default 'optimize priority lower' set for new Optimization profiles.
     */
    public Set<String> getDefaultOptimizationProfileLowerList();
    
    /**
     * Sets the default 'optimize priority lower' set for new Optimization profiles.
     * 
     * @param list The default 'optimize priority lower' set for new Optimization profiles.
     */
    public void setDefaultOptimizationProfileLowerList(Set<String> list);

    /**
     * Returns the default 'optimize termination' set for new Optimization profiles.
     * 
     * @return the default 'optimize termination' set for new Optimization profiles.
     */
    public Set<String> getDefaultOptimizationProfileTerminateList();
    
    /**
     * Sets the default 'optimize termination' set for new Optimization profiles.
     * 
     * @param list The default 'optimize termination' set for new Optimization profiles.
     */
    public void setDefaultOptimizationProfileTerminateList(Set<String> list);

    /**
     * Returns the default 'optimize activity logging' value for new Optimization profiles.
     * 
     * @return the default 'optimize activity logging' value for new Optimization profiles.
     */
    public boolean isDefaultOptimizationProfileActivityLogging();
    
    /**
     * Sets the default 'optimize activity logging' value for new Optimization profiles.
     * 
     * @param enabled the default 'optimize activity logging' value for new Optimization profiles.
     */
    public void setDefaultOptimizationProfileActivityLogging(boolean enabled);

    /**
     * Returns the default 'optimize memory trimming' value for new Optimization profiles.
     * 
     * @return the default 'optimize memory trimming' value for new Optimization profiles.
     */
    public boolean isDefaultOptimizationProfileMemoryTrimming();
    
    /**
     * Sets the default 'optimize memory trimming' value for new Optimization profiles.
     * 
     * @param enabled the default 'optimize memory trimming' value for new Optimization profiles.
     */
    public void setDefaultOptimizationProfileMemoryTrimming(boolean enabled);

    /**
     * Returns the default 'event logging' logs to collect.
     * 
     * @return the default 'event logging' logs to collect.
     */
    public Set<String> getDefaultEventLogLogs();
    
    /**
     * Sets the default 'event logging' logs to collect.
     * 
     * @param logs The default 'event logging' logs to collect.
     */
    public void setDefaultEventLogLogs(Set<String> logs);

    /**
     * Returns the default 'event logging' levels to collect.
     * 
     * @return the default 'event logging' levels to collect.
     */
    public Set<String> getDefaultEventLogLevels();
    
    /**
     * Sets the default 'event logging' literal levels to collect.
     * 
     * @param levels The default 'event logging' levels to collect.
     */
    public void setDefaultEventLogLevels(Set<String> levels);

    /**
     * Returns the default 'event logging' literal id numbers to collect.
     * 
     * @return the default 'event logging' literal id numbers to collect.
     */
    public Set<String> getDefaultEventLogIds();
    
    /**
     * Sets the default 'event logging' ids to collect.
     * 
     * @param ids The default 'event logging' ids to collect.
     */
    public void setDefaultEventLogIds(Set<String> ids);

    /**
     * If set, on startup the Portal will examine all associated managers and set the
     * shortNames for their targets.
     * 
     * @return if set, on startup the Portal will examine all associated managers and set the
     * shortNames for their targets.
     */
    public boolean isUpdateShortNames();
    
    /**
     * If set, on startup the Portal will examine all associated managers and set the
     * shortNames for their targets.
     * 
     * @param updateShortNames if set, on startup the Portal will examine all associated managers and set the
     * shortNames for their targets.
     */
    public void setUpdateShortNames(boolean updateShortNames);
    
    
    /**
     * Returns last AWS billing cycle check time.
     * 
     * @return Last AWS billing cycle check time.
     */
    public Long getLastAwsBillingTime();
    
    /**
     * Sets last AWS billing cycle check time.
     * 
     * @param lastAwsBillingTime Last AWS billing cycle check time.
     */
    public void setLastAwsBillingTime(Long lastAwsBillingTime);
    
    /**
     * Returns whether Amazon AWS metering is active.
     * 
     * @return whether Amazon AWS metering is active.
     */
    public Boolean isAwsMeteringActive();
    
    /**
     * Sets whether Amazon AWS metering is active.
     * 
     * @param awsMeteringActive Whether Amazon AWS metering is active.
     */
    public void setAwsMeteringActive(Boolean awsMeteringActive);

    /**
     * Returns the default application process filter.
     * 
     * @return the default application process filter.
     */
    public Set<String> getDefaultApplicationProcessFilter();
    
    /**
     * Sets the default application process filter.
     * 
     * @param filter the default application process filter.
     */
    public void setDefaultApplicationProcessFilter(Set<String> filter);
    
    /**
     * Returns the default remote port filter.
     * 
     * @return the default remote port filter.
     */
    public Set<String> getDefaultRemotePortFilter();
    
    /**
     * Sets the default remote port filter.
     * 
     * @param filter the default remote port filter.
     */
    public void setDefaultRemotePortFilter(Set<String> filter);
    
    /**
     * Returns the default ip address filter.
     * 
     * @return the default ip address filter.
     */
    public Set<String> getDefaultIPAddressFilter();
    
    /**
     * Sets the default ip address filter.
     * 
     * @param filter the default ip address filter.
     */
    public void setDefaultIPAddressFilter(Set<String> filter);
    
    /**
     * Returns the default subnet filter.
     * 
     * @return the default subnet filter.
     */
    public Set<String> getDefaultSubnetFilter();
    
    /**
     * Sets the default subnet filter.
     * 
     * @param filter the default subnet filter.
     */
    public void setDefaultSubnetFilter(Set<String> filter);
    
    /**
     * Returns the default domain filter.
     * 
     * @return the default domain filter.
     */
    public Set<String> getDefaultDomainFilter();
    
    /**
     * Sets the default domain filter.
     * 
     * @param filter the default domain filter.
     */
    public void setDefaultDomainFilter(Set<String> filter);

    /**
     * Returns the default process file write detail folders.
     * 
     * @return the default process file write detail folders.
     */
    public Set<String> getDefaultProcessFileWriteDetailFolders();
    
    /**
     * Sets the default process file write detail folders.
     * 
     * @param defaultProcessFileWriteDetailFolders the default process file write detail folders.
     */
    public void setDefaultProcessFileWriteDetailFolders(Set<String> defaultProcessFileWriteDetailFolders);
    
    /**
     * Sets the default process file write detail only when logged in.
     * 
     * @param defaultProcessFileWriteDetailOnlyWhenLoggedIn the default process file write detail only when logged in.
     */
    public void setDefaultProcessFileWriteDetailOnlyWhenLoggedIn(Boolean defaultProcessFileWriteDetailOnlyWhenLoggedIn);
    
    /**
     * Returns the default process file write detail only when logged in.
     * 
     * @return the default process file write detail only when logged in.
     */
    public Boolean getDefaultProcessFileWriteDetailOnlyWhenLoggedIn();
    
    /**
     * Returns the default process file write detail process owner.
     * 
     * @return the default process file write detail process owner.
     */
    public FileWriteDetail.ProcessOwner getDefaultProcessFileWriteDetailProcessOwner();
    
    /**
     * Sets the default process file write detail process owner.
     * 
     * @param defaultProcessFileWriteDetailProcessOwner the default process file write detail process owner.
     */
    public void setDefaultProcessFileWriteDetailProcessOwner(FileWriteDetail.ProcessOwner defaultProcessFileWriteDetailProcessOwner);
    
    /**
     * Returns the cid properties audit message.
     * 
     * @return the cid properties audit message.
     */
    public String getCidPropertiesAuditMessage();
    
    /**
     * Returns the location data initialized.
     * 
     * @return the location data initialized.
     */
    public boolean isLocationDataInitialized();
    
    /**
     * Sets the location data initialized.
     * 
     * @param locationDataInitialized the location data initialized.
     */
    public void setLocationDataInitialized(boolean locationDataInitialized);
    
    /**
     * Returns the SMTP server.
     * 
     * @return the SMTP server.
     */
    public String getSmtpServer();
    
    /**
     * Returns the SMTP user.
     * 
     * @return the SMTP user.
     */
    public String getSmtpUser();
    
    /**
     * Returns the SMTP password.
     * 
     * @return the SMTP password.
     */
    public String getSmtpPassword();
    
    /**
     * Returns the SMTP port.
     * 
     * @return the SMTP port.
     */
    public int getSmtpPort();
    
    /**
     * Sets the SMTP server.
     * 
     * @param smtpServer the SMTP server.
     */
    public void setSmtpServer(String smtpServer);
    
    /**
     * Sets the SMTP user.
     * 
     * @param smtpUser the SMTP user.
     */
    public void setSmtpUser(String smtpUser);
    
    /**
     * Sets the SMTP password.
     * 
     * @param smtpPassword the SMTP password.
     */
    public void setSmtpPassword(String smtpPassword);
    
    /**
     * Sets the SMTP port.
     * 
     * @param smtpPort the SMTP port.
     */
    public void setSmtpPort(int smtpPort);
    
    /**
     * Returns the SMTP encryption type.
     * 
     * @return the SMTP encryption type.
     */
    public SmtpEncryptionType getSmtpEncryptionType();
    
    /**
     * Sets the SMTP encryption type.
     * 
     * @param smtpEncryptionType the SMTP encryption type.
     */
    public void setSmtpEncryptionType(SmtpEncryptionType smtpEncryptionType);
    
    /**
     * Returns the realtime drilldown enabled.
     * 
     * @return the realtime drilldown enabled.
     */
    public boolean isRealtimeDrilldownEnabled();
    
    /**
     * Sets the realtime drilldown enabled.
     * 
     * @param realtimeDrilldownEnabled the realtime drilldown enabled.
     */
    public void setRealtimeDrilldownEnabled(boolean realtimeDrilldownEnabled);
    
    /**
     * Returns the realtime drilldown URL.
     * 
     * @return the realtime drilldown URL.
     */
    public String getRealtimeDrilldownUrl();
    
    /**
     * Sets the realtime drilldown URL.
     * 
     * @param url the realtime drilldown URL.
     */
    public void setRealtimeDrilldownUrl(String url);
    
    /**
     * Returns the default speed test days of week.
     * 
     * @return the default speed test days of week.
     */
    public Set<Integer> getDefaultSpeedTestDaysOfWeek();
    
    /**
     * Sets the default speed test days of week.
     * 
     * @param defaultSpeedTestDaysOfWeek the default speed test days of week.
     */
    public void setDefaultSpeedTestDaysOfWeek(Set<Integer> defaultSpeedTestDaysOfWeek);
    
    /**
     * Returns the default speed test day start offset min.
     * 
     * @return the default speed test day start offset min.
     */
    public Integer getDefaultSpeedTestDayStartOffsetMin();
    
    /**
     * Sets the default speed test day start offset min.
     * 
     * @param defaultSpeedTestDayStartOffsetMin the default speed test day start offset min.
     */
    public void setDefaultSpeedTestDayStartOffsetMin(Integer defaultSpeedTestDayStartOffsetMin);
    
    /**
     * Returns the default speed test day stop offset min.
     * 
     * @return the default speed test day stop offset min.
     */
    public Integer getDefaultSpeedTestDayStopOffsetMin();
    
    /**
     * Sets the default speed test day stop offset min.
     * 
     * @param defaultSpeedTestDayStopOffsetMin the default speed test day stop offset min.
     */
    public void setDefaultSpeedTestDayStopOffsetMin(Integer defaultSpeedTestDayStopOffsetMin);
    
    /**
     * Sets the default speed test frequency hours.
     * 
     * @param defaultSpeedTestFrequencyHours the default speed test frequency hours.
     */
    public void setDefaultSpeedTestFrequencyHours(Integer defaultSpeedTestFrequencyHours);
    
    /**
     * Returns the default speed test frequency hours.
     * 
     * @return the default speed test frequency hours.
     */
    public Integer getDefaultSpeedTestFrequencyHours();
    
    /**
     * Returns the default speed test network addresses.
     * 
     * @return the default speed test network addresses.
     */
    public Set<String> getDefaultSpeedTestNetworkAddresses();
    
    /**
     * Sets the default speed test network addresses.
     * 
     * @param defaultSpeedTestNetworkAddresses the default speed test network addresses.
     */
    public void setDefaultSpeedTestNetworkAddresses(Set<String> defaultSpeedTestNetworkAddresses);
    
    /**
     * Returns the default process file write detail level.
     * 
     * @return the default process file write detail level.
     */
    public FileWriteDetail.Level getDefaultProcessFileWriteDetailLevel();
    
    /**
     * Sets the default process file write detail level.
     * 
     * @param level the default process file write detail level.
     */
    public void setDefaultProcessFileWriteDetailLevel(FileWriteDetail.Level level);
    
    /**
     * Returns the default process file write detail depth.
     * 
     * @return the default process file write detail depth.
     */
    public Integer getDefaultProcessFileWriteDetailDepth();
    
    /**
     * Sets the default process file write detail depth.
     * 
     * @param depth the default process file write detail depth.
     */
    public void setDefaultProcessFileWriteDetailDepth(Integer depth);
    
    /**
     * Returns the default DEX configuration.
     * 
     * @return the default DEX configuration.
     */
    public DexConfiguration getDefaultDexConfiguration();
    
    /**
     * Sets the default DEX configuration.
     * 
     * @param defaultDexConfiguration the default DEX configuration.
     */
    public void setDefaultDexConfiguration(DexConfiguration defaultDexConfiguration);
    
    /**
     * Returns the rollup active.
     * 
     * @return the rollup active.
     */
    public boolean isRollupActive();
    
    /**
     * Sets the rollup active.
     * 
     * @param rollupActive the rollup active.
     */
    public void setRollupActive(boolean rollupActive);
    
    /**
     * Returns the expand stat trends.
     * 
     * @return the expand stat trends.
     */
    public boolean isExpandStatTrends();
    
    /**
     * Sets the expand stat trends.
     * 
     * @param expandStatTrends the expand stat trends.
     */
    public void setExpandStatTrends(boolean expandStatTrends);
    
    /**
     * Returns the default process file write detail processes.
     * 
     * @return the default process file write detail processes.
     */
    public Set<String> getDefaultProcessFileWriteDetailProcesses();
    
    /**
     * Sets the default process file write detail processes.
     * 
     * @param processFileWriteDetailProcesses the default process file write detail processes.
     */
    public void setDefaultProcessFileWriteDetailProcesses(Set<String> processFileWriteDetailProcesses);
    
    /**
     * Sets the default process file write detail callback count.
     * 
     * @param defaultProcessFileWriteDetailCallbackCount the default process file write detail callback count.
     */
    public void setDefaultProcessFileWriteDetailCallbackCount(Integer defaultProcessFileWriteDetailCallbackCount);
    
    /**
     * Returns the default process file write detail callback count.
     * 
     * @return the default process file write detail callback count.
     */
    public Integer getDefaultProcessFileWriteDetailCallbackCount();
    
    /**
     * Sets the default process file write detail callback after login.
     * 
     * @param defaultProcessFileWriteDetailCallbackAfterLogin the default process file write detail callback after login.
     */
    public void setDefaultProcessFileWriteDetailCallbackAfterLogin(Boolean defaultProcessFileWriteDetailCallbackAfterLogin);
    
    /**
     * Returns the default process file write detail callback after login.
     * 
     * @return the default process file write detail callback after login.
     */
    public Boolean getDefaultProcessFileWriteDetailCallbackAfterLogin();
}
