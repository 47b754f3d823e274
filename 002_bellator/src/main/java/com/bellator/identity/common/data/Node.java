package com.bellator.identity.common.data;

import com.bellator.common.annotations.Versioned;
import com.bellator.identity.common.data.jaxb.adapters.NodeAdapter;

import java.net.InetAddress;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.bouncycastle.jce.PKCS10CertificationRequest;

/**
 * Represents a Node.
 * <p/>
 */
@Versioned
@XmlJavaTypeAdapter(NodeAdapter.class)
public interface Node extends Asset, Groupable, Importable {

    /**
     * As an interface field this String is implicitly public static final and a compile-time
     * constant. Callers inline "Any" into their own class files, so changing it means recompiling
     * every class that uses it.
     */
    String ALL_NODE = "Any";

    /**
     * Returns the code used by CPINS service during the node registration
     * process. Users enter the code on the node. The code is used to affiliate
     * the node with the primary and backup CPINS servers for the trusted
     * network.
     *
     * @return activation code
     */
    String getActivationCode();

    /**
     * Returns the fully qualified machine name (FQMN) in SSMT configuration in iHost.
     *
     * @return fully qualified machine name (FQMN)
     */
    String getFQMN();

    /**
     * Returns read-only view of the Node groups.
     *
     * @return all groups this node is a member of
     */
    Collection<NodeGroup> getGroups();

    /**
     * Returns the result of the most recent health check.
     *
     * @return health check result
     */
    HealthCheckResult getHealthCheckResult();

    /**
     * Returns the date/time when this Node was last updated by iHost.
     *
     * @return date of the last update by iHost
     */
    Date getIHostConfigUpdateTime();

    /**
     * Returns the public key of the X.509 certificate that CPINS service
     * requires for connections from iHost running on this node.
     *
     * @return certificate for this node running iHost
     */
    X509Certificate getIHostCertificate();

    /**
     * Returns the certificate request of the certificate used by CPINS service
     * for connections from iHost running on this node.
     *
     * @return certificate request for this node running iHost
     */
    PKCS10CertificationRequest getIHostCertificateRequest();

    /**
     * Returns the version of iHost software installed on this node.
     *
     * @return version of iHost software on the node
     */
    String getIHostVersion();

    /**
     * Returns the set of all of Interfaces for this Node.
     *
     * @return set of interfaces for this node.
     */
    Set<Interface> getInterfaces();

    /**
     * Returns the key by which this node is recognized by the trusted network.
     *
     * @return key for this node
     */
    Key getKey();

    /**
     * Returns the date/time when this node last contacted CPINS service.
     *
     * @return date of contact from this node
     */
    Date getLastContact();

    /**
     * Returns the start date of the most recent report received from this node.
     *
     * @return start date of the most recent report
     */
    Date getLastReportSeenStartDate();

    /**
     * Returns the end date of the most recent report received from this node.
     *
     * @return<code> null</code> if the most recent report was a heartbeat or on-going end date of the most recent report
     */
    Date getLastReportSeenEndDate();

    /**
     * Returns the last reported health level for this node.
     *
     * @return last reported health level
     */
    int getLastKnownHealth();

    /**
     * Returns the management interface of this Node
     *
     * @return management interface of this Node
     */
    Interface getManagementInterface();

    /**
     * Returns SID.
     *
     * @return SID
     */
    Integer getSid();

    /**
     * Returns the VmHost name.
     *
     * @return the name of the VmHost for this Node
     */
    String getVmHostName();

    /**
     * Sets the VmHost name.
     *
     * @param vmHostName the name of the VmHost for this Node
     */
    void setVmHostName(final String vmHostName);

    /**
     * Sets the code used by CPINS service during the node registration process.
     *
     * @param activationCode the code
     */
    void setActivationCode(String activationCode);

    /**
     * Sets the fully qualified machine name (FQMN) that is used in SSMT configuration in iHost.
     *
     * @param fqmn fully qualified machine name (FQMN)
     */
    void setFQMN(String fqmn);

    /**
     * Sets the result of the most recent health check.
     *
     * @param healthCheckResult health check result
     */
    void setHealthCheckResult(HealthCheckResult healthCheckResult);

    /**
     * Sets the date/time when this Node was last updated by iHost.
     *
     * @param iHostConfigUpdateTime date of the last update by iHost
     */
    void setIHostConfigUpdateTime(Date iHostConfigUpdateTime);

    /**
     * Sets the public key of the X.509 certificate that CPINS service requires
     * for connections from iHost running on this node
     *
     * @param iHostCertificate certificate for this node running iHost
     */
    void setIHostCertificate(X509Certificate iHostCertificate);

    /**
     * Sets the certificate request of the certificate used by CPINS service for
     * connections from iHost running on this node
     *
     * @param iHostCertificateRequest certificate request for this node running
     *                                iHost
     */
    void setIHostCertificateRequest(PKCS10CertificationRequest iHostCertificateRequest);

    /**
     * Sets the version of iHost software installed on this node
     *
     * @param iHostVersion version of iHost on the node
     */
    void setIHostVersion(String iHostVersion);

    /**
     * Sets the set of all Interfaces for this Node.
     *
     * @param interfaces set of interfaces for this node.
     */
    void setInterfaces(Set<Interface> interfaces);

    /**
     * Sets the key by which this node is recognized by the trusted network.
     *
     * @param key key for this node
     */
    void setKey(Key key);

    /**
     * Sets the date/time when this node last contacted CPINS service.
     *
     * @param lastContact date of most recent contact from this node
     */
    void setLastContact(Date lastContact);

    /**
     * Sets the start date of the most recent report received from this node.
     *
     * @param lastReportSeenStartDate the start date of the most recent report
     */
    void setLastReportSeenStartDate(Date lastReportSeenStartDate);

    /**
     * Sets the end date of the most recent report received from this node.
     *
     * @param lastReportSeenEndDate <code>null</code> if the most recent report was a heartbeat or on-going.  end date of the most recent report
     */
    void setLastReportSeenEndDate(Date lastReportSeenEndDate);

    /**
     * Sets the last reported health level for this node.
     *
     * @param lastKnownHealth last reported health level
     */
    void setLastKnownHealth(int lastKnownHealth);

    /**
     * Sets the SID.
     *
     * @param sid SID
     */
    void setSid(Integer sid);

    /**
     * Returns the System Health Check Configuration.
     *
     * @return the System Health Check Configuration
     */
    SystemHealthCheckConfiguration getSystemHealthCheckConfiguration();

    /**
     * Sets the System Health Check Configuration.
     *
     * @param systemHealthCheckConfiguration the System Health Check Configuration
     */
    void setSystemHealthCheckConfiguration(SystemHealthCheckConfiguration systemHealthCheckConfiguration);

    /**
     * Returns the description.
     *
     * @return the description
     */
    String getDescription();

    /**
     * Sets the description.
     *
     * @param description the description
     */
    void setDescription(String description);

    /**
     * Sets the VmType of this Node
     *
     * @param vmType VmType of this Node
     */
    void setVmType(VmType vmType);

    /**
     * Returns the VmType of this Node, or null if not present.
     *
     * @return VmType of this Node, or null if not present.
     */
    VmType getVmType();

    /**
     * Returns the management interface address of this node
     *
     * @return management interface address of this node
     */
    @Deprecated
    InetAddress getManagementIp();

    /**
     * Returns the registration time of this node
     *
     * @return registration time
     */
    Date getRegistrationTime();

    /**
     * Sets the registration time of this node
     *
     * @param registrationTime registration time
     */
    void setRegistrationTime(Date registrationTime);

    /**
     * Returns the entire set of VirtualDisks detected for this Node.
     *
     * @return the entire set of VirtualDisks detected for this Node.
     */
    Set<VirtualDisk> getDisks();

    /**
     * This is the counterpart of getDisks. The set passed here is the entire set of VirtualDisks
     * detected for this Node, not an addition to the current one.
     */
    void setDisks(Set<VirtualDisk> disks);

    /**
     * Returns the VmHost of this Node.
     *
     * @return a VmHost or null
     */
    VmHost getVmHost();

    /**
     * Set the VmHost for this Node.
     *
     * @param vmHost a VmHost
     */
    void setVmHost(VmHost vmHost);

    /**
     * Returns the Hosts which this Node belongs to.
     *
     * @return VmHosts of this Node.
     */
    Set<VmHost> getVmHosts();

    /**
     * Sets the Hosts which this Node belongs to. This is only applicable for VMs.
     *
     * @param vmHosts collection of VmHosts to set
     */
    void setVmHosts(Set<VmHost> vmHosts);

    /**
     * Returns the last boot time of the node
     *
     * @return last boot time
     */
    Date getLastBootTime();

    /**
     * Sets the last boot time of the node
     *
     * @param lastBootTime last boot time
     */
    void setLastBootTime(Date lastBootTime);

    /**
     * Returns OS Information of the node
     *
     * @return OS Information of the node
     */
    OsInformation getOsInformation();

    /**
     * Sets OS Information of the node
     *
     * @param osInformation OS Information of the node
     */
    void setOsInformation(OsInformation osInformation);

    /**
     * Returns BIOS Date of the node
     *
     * @return BIOS Date of the node
     */
    Date getBiosDate();

    /**
     * Sets the BIOS date of the node
     *
     * @param biosDate BIOS date of the node
     */
    void setBiosDate(Date biosDate);

    /**
     * Returns the hardware information of the node
     *
     * @return Hardware information of the node
     */
    HardwareInformation getHardwareInformation();

    /**
     * Sets the hardware information of the node
     *
     * @param hardwareInformation the hardware information of the node
     */
    void setHardwareInformation(HardwareInformation hardwareInformation);

    /**
     * Returns the pending inspection report count for this node
     *
     * @return pending inspection report count for this node
     */
    Integer getPendingInspectionReportCount();

    /**
     * Sets the pending inspection report count for this node
     *
     * @param pendingInspectionReportCount pending inspection report count for this node
     */
    void setPendingInspectionReportCount(Integer pendingInspectionReportCount);

    /**
     * Sets the custom fields for this node
     *
     * @param customFields custom fields for this node
     */
    void setCustomFields(Map<CustomField, String> customFields);

    /**
     * Returns the custom fields for this node
     *
     * @return the custom fields for this node
     */
    Map<CustomField, String> getCustomFields();

    /**
     * Returns the hardware type of the node
     *
     * @return hardware type of the node
     */
    String getHardwareType();

    /**
     * Sets the hardware type of the node
     *
     * @param hardwareType the hardware type of the node
     */
    void setHardwareType(String hardwareType);

    /**
     * Returns the server roles of the node
     *
     * @return the server roles of the node
     */
    Set<ServerRole> getServerRoles();

    /**
     * Sets the server roles of the node
     *
     * @param serverRoles the server roles of the node
     */
    void setServerRoles(Set<ServerRole> serverRoles);

    /**
     * Returns the last remote connection source
     *
     * @return the last remote connection source
     */
    InetAddress getLastRemoteConnectionSource();

    /**
     * Sets the last remote connection source
     *
     * @param remoteConnectionSource the last remote connection source
     */
    void setLastRemoteConnectionSource(InetAddress remoteConnectionSource);

    /**
     * Returns the NodeGroup that this Node belongs to for the purposes of deriving CID properties.
     * If not null, NodeGroup will always exist in <code>getGroups()</code>.
     *
     * @return the NodeGroup that this Node belongs to for the purpose of deriving CID properties
     */
    NodeGroup getCidPropertiesGroup();

    /**
     * Sets the NodeGroup that this Node belongs to for the purposes of deriving CID properties.
     * Note: NodeGroup must always exist in <code>getGroups()</code>.
     *
     * @param cidPropertiesGroup the NodeGroup that this Node belongs to for the purpose of deriving CID properties
     */
    void setCidPropertiesGroup(NodeGroup cidPropertiesGroup);

    /**
     * Returns the local accounts of the node
     *
     * @return the local accounts of the node
     */
    Collection<UserAccount> getLocalAccounts();

    /**
     * Sets the local accounts of the node
     *
     * @param localAccounts the local accounts of the node
     */
    void setLocalAccounts(Collection<UserAccount> localAccounts);

    /**
     * Returns the details of the node's type
     *
     * @return the details of the node's type
     */
    String getTypeDetails();

    /**
     * Sets the details of the node's type
     *
     * @param typeDetails the details of the node's type
     */
    void setTypeDetails(String typeDetails);

    /**
     * Returns the node's compatibility with an in-place upgrade to Windows 11
     *
     * @return the in-place upgrade compatibility
     */
    Windows11Compatibility getWindows11InplaceUpgradeCompatibility();

    /**
     * Sets the node's compatibility with an in-place upgrade to Windows 11
     *
     * @param compatibility the in-place upgrade compatibility
     */
    void setWindows11InplaceUpgradeCompatibility(Windows11Compatibility compatibility);

    /**
     * Returns the node's compatibility with an image upgrade to Windows 11
     *
     * @return the image upgrade compatibility
     */
    Windows11Compatibility getWindows11ImageUpgradeCompatibility();

    /**
     * Sets the node's compatibility with an image upgrade to Windows 11
     *
     * @param compatibility the image upgrade compatibility
     */
    void setWindows11ImageUpgradeCompatibility(Windows11Compatibility compatibility);

}
