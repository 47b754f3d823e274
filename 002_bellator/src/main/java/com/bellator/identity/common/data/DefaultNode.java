/*
 * Holds one managed node, of workstation type by default, as an XML-mapped data object: agent
 * contact data, inventory, certificates, VM host links, health check results and the settings
 * shown in its audit message. The copy constructors and setValues fill a node from another Node,
 * cloning some mutable values and sharing others by reference. equals and hashCode combine the
 * base class result with a fixed set of this class's values. vmHost and vmHosts are read and
 * written only while holding vmHostLock. getAuditMessageValues joins the name, FQMN, management
 * interface address, option settings and group names into one positional array.
 */
package com.bellator.identity.common.data;

import com.bellator.common.annotations.AffectsEquals;
import com.bellator.common.annotations.AffectsHashCode;
import com.bellator.common.security.jaxb.adapters.PKCS10CertificationRequestAdapter;
import com.bellator.common.security.jaxb.adapters.X509CertificateAdapter;
import com.bellator.common.util.ObjectUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.jaxb.adapters.HealthCheckResultAdapter;
import com.bellator.identity.common.data.jaxb.adapters.InterfaceAdapter;
import com.bellator.identity.common.data.jaxb.adapters.NodeGroupAdapter;
import com.bellator.identity.common.data.stats.DexConfiguration;
import com.bellator.identity.common.data.stats.FileWriteDetail;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.bouncycastle.jce.PKCS10CertificationRequest;

/**
 * Common node representation.
 *
 */
@XmlType(name = "NodeType")
public class DefaultNode extends AbstractPolicyNode implements Node {

    /**
     * Transient, so Java serialization skips it; the XML mapping sits on getInterfaces, which uses
     * InterfaceAdapter. getManagementInterface picks its result from this set.
     */
    private transient Set<Interface> interfaces;
    /**
     * Volatile and guarded by vmHostLock; while null, getVmHost fills it from vmHosts when that
     * set holds exactly one host.
     */
    private volatile VmHost vmHost;
    /**
     * setVmHost empties this set and refills it with just the given host; setVmHosts swaps in a
     * new reference.
     */
    private transient Set<VmHost> vmHosts;
    
    /**
     * Serves only as the monitor for vmHost and vmHosts; a zero-length array is enough because its
     * contents are never used.
     */
    private transient byte[] vmHostLock = new byte[0];
    
    /**
     * Protected so subclasses can reach it. setValues copies it into a new ArrayList, and
     * getToStringMethods keeps it out of toString output.
     */
    protected transient Collection<NodeGroup> memberOf;
    /**
     * setValues clones the source's Date, so changing the copy leaves the source untouched.
     */
    private Date iHostConfigUpdateTime;
    private Date lastContact;
    /**
     * Not copied by setValues, so a node built from another starts with null here.
     */
    private Long uptime;
    private Date lastReportSeenStartDate;
    private Date lastReportSeenEndDate;
    /**
     * Transient; setValues clones it, and a CloneNotSupportedException is only logged.
     */
    private transient Key key;
    private String activationCode;
    /**
     * Stored without a trailing dot, because setFQMN strips one.
     */
    private String fqmn;
    private transient HealthCheckResult healthCheckResult;
    private String iHostVersion;
    /**
     * A plain int, compared with == in equals and folded in directly by hashCode.
     */
    private int lastKnownHealth;
    /**
     * Transient; it reaches XML only through the adapter on getIHostCertificate, and setValues
     * doesn't copy it.
     */
    private transient X509Certificate ihostCertificate;
    private transient PKCS10CertificationRequest ihostCertificateRequest;
    /**
     * Transient and XmlTransient on its getter; setValues clones it in the same try block as the
     * key.
     */
    private transient SystemHealthCheckConfiguration systemHealthCheckConfiguration;
    private VmType vmType;
    private Integer sid;
    private String description;
    private InetAddress managementIp;
    private Date registrationTime;
    /**
     * setValues copies it into a new HashSet, running each element through a reset transformer
     * when resetId is true.
     */
    private Set<VirtualDisk> disks;
    private Date lastBootTime;
    private OsInformation osInformation;
    private Date biosDate;
    private HardwareInformation hardwareInformation;
    private Integer pendingInspectionReportCount;
    /**
     * setValues copies only the map, so the CustomField keys and the string values are shared with
     * the source.
     */
    private Map<CustomField, String> customFields;
    private String hardwareType;
    private Set<ServerRole> serverRoles;
    private InetAddress lastRemoteConnectionSrc;
    /**
     * equals compares only this group's id, so two different group objects with the same id count
     * as equal.
     */
    private NodeGroup cidPropertiesGroup;
    private Collection<UserAccount> localAccounts;
    private Windows11Compatibility windows11InplaceUpgradeCompatibility;
    private Windows11Compatibility windows11ImageUpgradeCompatibility;
    private String vmHostName;
    private String typeDetails;
    /**
     * The node's own file write detail, speed test and DEX settings, shown in its audit message.
     * Nothing sets them for a node yet, so they stay null.
     */
    private FileWriteDetail.Level processFileWriteDetailLevel;
    private Integer processFileWriteDetailDepth;
    private Set<String> processFileWriteDetailProcesses;
    private Integer processFileWriteDetailCallbackCount;
    private Boolean processFileWriteDetailCallbackAfterLogin;
    private Boolean processFileWriteDetailOnlyWhenLoggedIn;
    private FileWriteDetail.ProcessOwner processFileWriteDetailProcessOwner;
    private Set<String> processFileWriteDetailFolders;
    private Set<Integer> speedTestDaysOfWeek;
    private Integer speedTestFrequencyHours;
    private Set<String> speedTestNetworkAddresses;
    private Integer speedTestDayStartOffsetMin;
    private Integer speedTestDayStopOffsetMin;
    private DexConfiguration dexConfiguration;
    
    @Override
    public Windows11Compatibility getWindows11InplaceUpgradeCompatibility() {
        return windows11InplaceUpgradeCompatibility;
    }
    
    @Override
    public void setWindows11InplaceUpgradeCompatibility(Windows11Compatibility winUpgradeComp) {
        windows11InplaceUpgradeCompatibility = winUpgradeComp;
    }
    
    @Override
    public Windows11Compatibility getWindows11ImageUpgradeCompatibility() {
        return windows11ImageUpgradeCompatibility;
    }

    @Override
    public void setWindows11ImageUpgradeCompatibility(Windows11Compatibility winUpgradeComp) {
        windows11ImageUpgradeCompatibility = winUpgradeComp;
    }

    @Override
    public Collection<UserAccount> getLocalAccounts() {
        return localAccounts;
    }

    @Override
    public void setLocalAccounts(Collection<UserAccount> localAccounts) {
        this.localAccounts = localAccounts;
    }

    @Override
    public void setCidPropertiesGroup(NodeGroup group) {
        cidPropertiesGroup = group;
    }
    
    @Override
    public NodeGroup getCidPropertiesGroup() {
        return cidPropertiesGroup;
    }

    @Override
    public String getVmHostName() {
        return vmHostName;
    }

    @Override
    public void setVmHostName(String vmHostName) {
        this.vmHostName = vmHostName;
    }
    
    @Override
    public String getTypeDetails() {
        return typeDetails;
    }
    
    @Override
    public void setTypeDetails(String td) {
        typeDetails = td;
    }

    /**
     * These getters return the per-node fields documented above and are passed one by one into
     * getIdentityOptionsAuditMessage.
     */
    public FileWriteDetail.Level getProcessFileWriteDetailLevel() {
        return processFileWriteDetailLevel;
    }

    public Integer getProcessFileWriteDetailDepth() {
        return processFileWriteDetailDepth;
    }

    public Set<String> getProcessFileWriteDetailProcesses() {
        return processFileWriteDetailProcesses;
    }

    public Integer getProcessFileWriteDetailCallbackCount() {
        return processFileWriteDetailCallbackCount;
    }

    public Boolean getProcessFileWriteDetailCallbackAfterLogin() {
        return processFileWriteDetailCallbackAfterLogin;
    }

    public Boolean getProcessFileWriteDetailOnlyWhenLoggedIn() {
        return processFileWriteDetailOnlyWhenLoggedIn;
    }

    public FileWriteDetail.ProcessOwner getProcessFileWriteDetailProcessOwner() {
        return processFileWriteDetailProcessOwner;
    }

    public Set<String> getProcessFileWriteDetailFolders() {
        return processFileWriteDetailFolders;
    }

    /**
     * Like the file write getters above, these speed test and DEX getters exist to feed the audit
     * message values.
     */
    public Set<Integer> getSpeedTestDaysOfWeek() {
        return speedTestDaysOfWeek;
    }

    public Integer getSpeedTestFrequencyHours() {
        return speedTestFrequencyHours;
    }

    public Set<String> getSpeedTestNetworkAddresses() {
        return speedTestNetworkAddresses;
    }

    public Integer getSpeedTestDayStartOffsetMin() {
        return speedTestDayStartOffsetMin;
    }

    public Integer getSpeedTestDayStopOffsetMin() {
        return speedTestDayStopOffsetMin;
    }

    public DexConfiguration getDexConfiguration() {
        return dexConfiguration;
    }
    
    @Override
    public InetAddress getLastRemoteConnectionSource() {
        return lastRemoteConnectionSrc;
    }

    @Override
    public void setLastRemoteConnectionSource(InetAddress addr) {
        lastRemoteConnectionSrc = addr;
    }

    /**
     * Get server roles.
     *
     * @return server roles
     */
    @Override
    public Set<ServerRole> getServerRoles() {
        return serverRoles;
    }

    @Override
    public void setServerRoles(Set<ServerRole> roles) {
        serverRoles = roles;
    }

    /**
     * Get hardware type.
     *
     * @return hardware type
     */
    @Override
    @AffectsEquals
    @AffectsHashCode
    public String getHardwareType() {
        return hardwareType;
    }

    @Override
    public void setHardwareType(String hardwareType) {
        this.hardwareType = hardwareType;
    }

    /**
     * Get custom fields mappings.
     *
     * @return custom fields
     */
    @Override
    public Map<CustomField, String> getCustomFields() {
        return customFields;
    }

    /**
     * Set custom fields' contents.
     *
     * @param customFields custom fields
     */
    @Override
    public void setCustomFields(Map<CustomField, String> customFields) {
        this.customFields = customFields;
    }

    @Override
    @AffectsEquals
    @AffectsHashCode
    public Integer getPendingInspectionReportCount() {
        return pendingInspectionReportCount;
    }

    @Override
    public void setPendingInspectionReportCount(Integer pendingInspectionReportCount) {
        this.pendingInspectionReportCount = pendingInspectionReportCount;
    }

    /**
     * Hardware information.
     *
     * @return hardware information
     */
    @Override
    @AffectsEquals
    @AffectsHashCode
    @XmlTransient
    public HardwareInformation getHardwareInformation() {
        return hardwareInformation;
    }

    @Override
    public void setHardwareInformation(final HardwareInformation hardwareInformation) {
        this.hardwareInformation = hardwareInformation;
    }

    /**
     * BIOS date of this node.
     *
     * @return BIOS date
     */
    @Override
    @AffectsEquals
    @AffectsHashCode
    public Date getBiosDate() {
        return biosDate;
    }

    /**
     * Sets the BIOS date of this node.
     *
     * @param biosDate BIOS date
     */
    @Override
    public void setBiosDate(Date biosDate) {
        this.biosDate = biosDate;
    }

    /**
     * OS information.
     *
     * @return OS information
     */
    @Override
    @AffectsEquals
    @AffectsHashCode
    @XmlTransient
    public OsInformation getOsInformation() {
        return osInformation;
    }

    @Override
    public void setOsInformation(OsInformation osInformation) {
        this.osInformation = osInformation;
    }

    /**
     * Date on which last boot occurred.
     *
     * @return last boot time
     */
    @Override
    @AffectsEquals
    @AffectsHashCode
    public Date getLastBootTime() {
        return lastBootTime;
    }

    @Override
    public void setLastBootTime(Date lastBootTime) {
        this.lastBootTime = lastBootTime;
    }

    /**
     * Fills vmHost lazily. For example, with vmHost null and vmHosts holding host A only, the
     * first call stores and returns A. With an empty set or two hosts, it returns null until
     * setVmHost is called.
     */
    @Override
    public VmHost getVmHost() {
        
        synchronized( vmHostLock ) {
            if( vmHost == null && vmHosts != null && vmHosts.size() == 1) {
                vmHost = vmHosts.iterator().next();
            }
            return vmHost;
        }
    }

    /**
     * Makes vmHost and vmHosts agree, leaving the set with exactly the given host. A null host is
     * stored and also added as a null element.
     */
    @Override
    public void setVmHost(VmHost vmHost) {
        
        synchronized( vmHostLock ) {
            this.vmHost = vmHost;
            if( vmHosts != null ) {
                // Empties the existing set in place instead of replacing it, so any holder of that
                // same set object, such as a node that received it through setValues, sees the
                // change.
                vmHosts.clear();
            } else {
                // Capacity 1 because the set only ever holds this one host on this path.
                vmHosts = new HashSet<>(1);
            }
            vmHosts.add(vmHost);
        }
    }
    
    /**
     * Hands back the field's own set, not a copy, so later changes from setVmHost show up in the
     * returned set.
     */
    @Override
    public Set<VmHost> getVmHosts() {

        synchronized( vmHostLock ) {
            // the possession of this LOCK ensures that no modification to the vmHosts
            // instance will occur while the vmHosts set is being populated
            return vmHosts;
        }
    }
    
    /**
     * vmHost is left as it was. A host set earlier stays in place even when the new set lacks it,
     * since getVmHost only derives from the set while vmHost is null.
     */
    @Override
    public void setVmHosts(Set<VmHost> hosts) {
        
        synchronized( vmHostLock ) {
            vmHosts = hosts;
        }
    }

    @Override
    @XmlElementWrapper(name = "disks")
    @XmlElement(name = "disk")
    public Set<VirtualDisk> getDisks() {
        return disks;
    }

    @Override
    public void setDisks(Set<VirtualDisk> disks) {
        this.disks = disks;
    }

    /**
     * Date when the node was registered.
     *
     * @return registration time
     */
    @Override
    public Date getRegistrationTime() {
        return registrationTime;
    }

    @Override
    public void setRegistrationTime(Date registrationTime) {
        this.registrationTime = registrationTime;
    }

    /**
     * Copies without resetting owned objects and includes groups.
     */
    public DefaultNode(final Node policyNode) {
        this(policyNode, false);
    }

    public DefaultNode(final Node policyNode, boolean resetOwnedObjects) {
        this(policyNode, resetOwnedObjects, true);
    }

    /**
     * Sets the workstation type first, then copies from the source, then sets the domain object
     * type last, after setValues has run.
     */
    public DefaultNode(final Node policyNode, boolean resetOwnedObjects, boolean includeGroups) {
        setType(PolicyNodeType.WORKSTATION);
        setValues(policyNode, resetOwnedObjects, includeGroups);
        setDomainObjectType(3);
    }

    /**
     * A PolicyNode source only gets Node-specific values copied if it is also a Node, because
     * setValues checks with instanceof.
     */
    public DefaultNode(final PolicyNode policyNode) {
        this(policyNode, false);
    }

    /**
     * Unlike the Node constructor, this one sets the domain object type before copying, and groups
     * are always included.
     */
    public DefaultNode(final PolicyNode policyNode, boolean resetOwnedObjects) {
        setType(PolicyNodeType.WORKSTATION);
        setDomainObjectType(3);
        setValues(policyNode, resetOwnedObjects, true);
    }

    /**
     * Sets the same type defaults as the copy constructors but leaves every other field at its
     * default.
     */
    public DefaultNode() {
        super();
        setType(PolicyNodeType.WORKSTATION);
        setDomainObjectType(3);
    }

    /**
     * Tests if this node equals another node.
     *
     * @param obj designated node to compare with this node
     * @return equals result
     */
    @Override
    public boolean equals(final Object obj) {

        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Node)) {
            return false;
        }
        Node policyNode = (Node) obj;
        return super.equals(policyNode) &&
                StringUtil.equals(getDescription(), policyNode.getDescription()) &&
                StringUtil.equals(getHardwareType(), policyNode.getHardwareType()) &&
                Objects.equals(getSid(), policyNode.getSid()) &&
                StringUtil.equals(getFQMN(), policyNode.getFQMN()) &&
                ObjectUtil.equals(getInterfaces(), policyNode.getInterfaces()) &&
                getIHostConfig() == policyNode.getIHostConfig() &&
                getLastKnownHealth() == policyNode.getLastKnownHealth() &&
                ObjectUtil.equals(getKey(), policyNode.getKey()) &&
                ObjectUtil.equals(getIHostVersion(), policyNode.getIHostVersion()) &&
                ObjectUtil.equals(getLastContact(), policyNode.getLastContact()) &&
                ObjectUtil.equals(getSystemHealthCheckConfiguration(), policyNode.getSystemHealthCheckConfiguration()) &&
                ObjectUtil.equals(getVmType(), policyNode.getVmType()) &&
                ObjectUtil.equals(getImportTime(), policyNode.getImportTime()) &&
                ObjectUtil.equals(getDisks(), policyNode.getDisks()) &&
                ObjectUtil.equals(getOsInformation(), policyNode.getOsInformation()) &&
                ObjectUtil.equals(getHardwareInformation(), policyNode.getHardwareInformation()) &&
                ObjectUtil.equals(getBiosDate(), policyNode.getBiosDate()) &&
                ObjectUtil.equals(getCidPropertiesGroup() != null ? getCidPropertiesGroup().getId() : null, 
                                    policyNode.getCidPropertiesGroup() != null ? policyNode.getCidPropertiesGroup().getId() : null) &&
                ObjectUtil.equals(getRegistrationTime(), policyNode.getRegistrationTime());
    }

    /**
     * This node's activation code
     *
     * @return activation code
     */
    @Override
    public String getActivationCode() {
        return activationCode;
    }

    /**
     * Fully-qualified machine name (Host + Domain).
     *
     * @return FQMN
     */
    @Override
    public String getFQMN() {
        return fqmn;
    }

    /**
     * Get groups to which this node belongs.
     *
     * @return node groups
     */
    @Override
    @XmlElementWrapper(name="groups")
    @XmlElement(name="nodegroup")
    @XmlJavaTypeAdapter(NodeGroupAdapter.class)
    public Collection<NodeGroup> getGroups() {
        // TODO: determine if we need to used a deep copy to return here??
        return memberOf;
    }

    /**
     * Get Health check result.
     *
     * @return Health check result
     */
    @Override
    @XmlJavaTypeAdapter(HealthCheckResultAdapter.class)
    public HealthCheckResult getHealthCheckResult() {
        return healthCheckResult;
    }

    /**
     * Get date on which the iHost configuration was last updated.
     *
     * @return date on which the iHost configuration was last updated
     */
    @Override
    public Date getIHostConfigUpdateTime() {
        return iHostConfigUpdateTime;
    }

    /**
     * Get iHost version.
     *
     * @return iHost version
     */
    @Override
    public String getIHostVersion() {
        return iHostVersion;
    }

    /**
     * Interfaces to which an iHost agent can connect.
     *
     * @return interfaces on which iHost can be contacted
     */
    @Override
    @XmlElementWrapper(name="interfaces")
    @XmlElement(name="interface")
    @XmlJavaTypeAdapter(InterfaceAdapter.class)
    public Set<Interface> getInterfaces() {
        // TODO: determine if we need to used a deep copy to return here??
        return interfaces;
    }

    /**
     * This node's key.
     *
     * @return node key
     */
    @Override
    public Key getKey() {
        return key;
    }

    /**
     * Not part of the Node methods used by setValues, so a copy leaves it unchanged.
     */
    public Long getUptime() {
        return uptime;
    }

    public void setUptime(Long date) {
        this.uptime = date;
    }
    
    /**
     * Get date on which last communication was received from the iHost
     * represented by this node.
     *
     * @return date on which last communication was received from the iHost
     */
    @Override
    public Date getLastContact() {
        return lastContact;
    }

    /**
     * Get start of the last reporting window seen.
     *
     * @return Date of start of last reporting window seen
     */
    @Override
    public Date getLastReportSeenStartDate() {
        return lastReportSeenStartDate;
    }

    /**
     * Get end of the last reporting window seen.
     *
     * @return Date of end of last reporting window seen
     */
    @Override
    public Date getLastReportSeenEndDate() {
        return lastReportSeenEndDate;
    }

    /**
     * Value representing the last known health.
     *
     * @return health of last reported contact
     */
    @Override
    public int getLastKnownHealth() {
        return lastKnownHealth;
    }

    /**
     * Sorts IPv4 addresses before IPv6, ordering by id within each kind. It then takes the first
     * interface and overwrites that choice with each management-flagged one, so the result is the
     * last flagged interface in sorted order. For example, with id 2 IPv4 unflagged, id 7 IPv4
     * flagged and id 5 IPv6 flagged, the order is 2, 7, 5 and the result is 5. With no flagged
     * interface it is id 2, and a null or empty set gives null.
     */
    @Override
    public Interface getManagementInterface() {

        // A single-element array because the forEach lambda may only capture effectively final
        // locals; its one slot holds the current choice.
        Interface[] mgmtIf = new Interface[1];
        final Set<Interface> interfaces = getInterfaces();
        if (interfaces != null && !interfaces.isEmpty()) {
            interfaces.stream()
                    .sorted(new Comparator<Interface>() {

                        @Override
                        public int compare(Interface arg0, Interface arg1) {

                            final InetAddress arg0A = arg0.getIpAddress();
                            final InetAddress arg1A = arg1.getIpAddress();
                            // Only a mixed IPv4/IPv6 pair is decided by address kind. Two
                            // addresses of the same kind, or any null address, fall through to the
                            // id comparison.
                            if (arg0A instanceof Inet4Address &&
                                arg1A instanceof Inet6Address) {
                                return -1;
                            }
                            if (arg0A instanceof Inet6Address &&
                                arg1A instanceof Inet4Address) {
                                return +1;
                            }
                            return Integer.compare(arg0.getId(), arg1.getId());
                        }
                    })
                    .forEach(i -> {

                        if (mgmtIf[0] == null || i.isManagement()) {
                            mgmtIf[0] = i;
                        }
                    });
        }
        return mgmtIf[0];
    }

    /**
     * Managed node security identifier.
     *
     * @return node SID
     */
    @Override
    public Integer getSid() {
        return sid;
    }

    /**
     * Gets node IP address.
     *
     * @return IP address
     */
    @Override
    @Deprecated
    public InetAddress getManagementIp() {
        return managementIp;
    }

    @Deprecated
    public void setManagementIp(final InetAddress ipAddress) {
        managementIp = ipAddress;
    }

    /**
     * Drops the group and local account getters from the list the base class reflects over for
     * toString. Removal goes through the iterator, because removing from the collection during
     * iteration would throw ConcurrentModificationException. The two names differ, so at most one
     * remove runs per element; a second remove on the same element would throw
     * IllegalStateException.
     */
    @Override
    protected Collection getToStringMethods() {
        Collection toStringMethods = super.getToStringMethods();
        Iterator it = toStringMethods.iterator();
        while (it.hasNext()) {
            Method m = (Method) it.next();
            if (m.getName().equals("getGroups")) {
                it.remove(); // excluded from toString output
            }
            if (m.getName().equals("getLocalAccounts")) {
                it.remove(); // excluded from toString output
            }
        }
        return toStringMethods;
    }

    /**
     * Hash code.
     *
     * @return hash code
     */
    @Override
    public int hashCode() {
        return super.hashCode() ^
                (getDescription() != null ? getDescription().hashCode() : 0) ^
                (getSid() != null ? getSid().hashCode() : 0) ^
                (getFQMN() != null ? getFQMN().hashCode() : 0) ^
                (getHardwareType() != null ? getHardwareType().hashCode() : 0) ^
                getIHostConfig() ^
                (getInterfaces() != null ? getInterfaces().hashCode() : 0) ^
                (getKey() != null ? getKey().hashCode() : 0) ^
                (getIHostVersion() != null ? getIHostVersion().hashCode() : 0) ^
                getLastKnownHealth() ^
                (getLastContact() != null ? getLastContact().hashCode() : 0) ^
                (getVmType() != null ? getVmType().hashCode() : 0) ^
                (getImportTime() != null ? getImportTime().hashCode() : 0) ^
                (getSystemHealthCheckConfiguration() != null ? getSystemHealthCheckConfiguration().hashCode() : 0) ^
                (getDisks() != null ? getDisks().hashCode() : 0) ^
                (getOsInformation() != null ? getOsInformation().hashCode() : 0) ^
                (getHardwareInformation() != null ? getHardwareInformation().hashCode() : 0) ^
                (getBiosDate() != null ? getBiosDate().hashCode() : 0) ^
                (getRegistrationTime() != null ? getRegistrationTime().hashCode() : 0) ^
                (getServerRoles() != null ? getServerRoles().hashCode() : 0);
    }

    @Override
    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    /**
     * Strips exactly one trailing dot. "host.example.com." becomes "host.example.com", "host.."
     * becomes "host." and "." becomes "". Null is stored as null.
     */
    @Override
    public void setFQMN(String fqmn) {
        if (fqmn != null && fqmn.endsWith(".")) {
            this.fqmn = fqmn.substring(0, fqmn.length() - 1);
        } else {
            this.fqmn = fqmn;
        }
    }

    /**
     * Stores the given collection itself. Only setValues wraps the source's groups in a new list
     * first.
     */
    public void setGroups(Collection<NodeGroup> groups) {
        this.memberOf = groups;
    }

    @Override
    public void setHealthCheckResult(HealthCheckResult healthCheckResult) {
        this.healthCheckResult = healthCheckResult;
    }

    @Override
    public void setIHostConfigUpdateTime(Date ihostConfigUpdateTime) {
        this.iHostConfigUpdateTime = ihostConfigUpdateTime;
    }

    @Override
    public void setIHostVersion(String ihostVersion) {
        this.iHostVersion = ihostVersion;
    }

    @Override
    public void setInterfaces(Set<Interface> interfaces) {
        this.interfaces = interfaces;
    }

    @Override
    public void setKey(Key key) {
        this.key = key;
    }

    @Override
    public void setLastContact(Date lastContact) {
        this.lastContact = lastContact;
    }

    @Override
    public void setLastReportSeenStartDate(Date lastReportSeenStartDate) {
        this.lastReportSeenStartDate = lastReportSeenStartDate;
    }

    @Override
    public void setLastReportSeenEndDate(Date lastReportSeenEndDate) {
        this.lastReportSeenEndDate = lastReportSeenEndDate;
    }

    @Override
    public void setLastKnownHealth(int healthId) {
        this.lastKnownHealth = healthId;
    }

    @Override
    public void setSid(Integer sid) {
        this.sid = sid;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Sets the values for this object to values from the specified object.
     *
     * @param obj     object from which to set values
     * @param resetId if true, copied owned objects are reset
     */
    @Override
    public void setValues(DataObject obj, boolean resetId) {
        setValues(obj, resetId, true);
    }

    /**
     * Runs the base class copy first, then copies Node values only when obj is a Node. resetId
     * decides whether owned interfaces and disks go through their reset transformers. setGroups
     * false leaves this node's groups and CID properties group untouched. Values not set here,
     * such as uptime, VM type, last boot time, health check result, VM host name and the iHost
     * certificate and request, keep their current values.
     */
    public void setValues(DataObject obj, boolean resetId, boolean setGroups) {
        super.setValues(obj, resetId);
        if (obj instanceof Node) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Called setValues for DefaultNode with: " + obj);
            }
            setDescription(((Node) obj).getDescription());
            setSid(((Node) obj).getSid());
            setFQMN(((Node) obj).getFQMN());
            if (((Node) obj).getInterfaces() != null) {
                // Interfaces use the soft-delete reset transformer while disks use the plain one.
                // Without resetId, no transformer is passed.
                setInterfaces(new HashSet<>(transformCollectionForSetValues(((Node) obj).getInterfaces(), resetId ? SoftDeletableDataObjectResetTransformer.getInstance() : null)));
            } else {
                setInterfaces(null);
            }
            if (((Node) obj).getDisks() != null) {
                setDisks(new HashSet<>(transformCollectionForSetValues(((Node) obj).getDisks(), resetId ? DataObjectResetTransformer.getInstance() : null)));
            } else {
                setDisks(null);
            }
            // Shares the source's VM host set by reference instead of copying it, so setVmHost on
            // either node clears the set both nodes hold. vmHost itself is not copied and is
            // derived later by getVmHost.
            setVmHosts(((Node) obj).getVmHosts());
            setIHostConfigUpdateTime((((Node) obj).getIHostConfigUpdateTime() != null ? (Date) ((Node) obj).getIHostConfigUpdateTime().clone() : null));
            if (setGroups) {
                // A null source group collection becomes an empty list here, not null.
                setGroups(((Node) obj).getGroups() != null ? new ArrayList<>(((Node) obj).getGroups()) : new ArrayList<>());
            }
            // If cloning the key throws, the health check configuration is not set either; the
            // exception is logged and copying carries on after the catch.
            try {
                setKey(((Node) obj).getKey() != null ? (Key) ((Node) obj).getKey().clone() : null);
                setSystemHealthCheckConfiguration(((Node) obj).getSystemHealthCheckConfiguration() != null ? (SystemHealthCheckConfiguration) ((Node) obj).getSystemHealthCheckConfiguration().clone() : null);
            } catch (CloneNotSupportedException e) {
                getLog().error("Error", e);
            }
            setIHostVersion(((Node) obj).getIHostVersion());
            // These Date values are passed on as the source's own objects, unlike the import and
            // registration times below.
            setLastContact(((Node) obj).getLastContact());
            setLastReportSeenStartDate(((Node) obj).getLastReportSeenStartDate());
            setLastReportSeenEndDate(((Node) obj).getLastReportSeenEndDate());
            setActivationCode(((Node) obj).getActivationCode());
            setLastKnownHealth(((Node) obj).getLastKnownHealth());
            setManagementIp(((Node) obj).getManagementIp());
            // A new Date built from the millisecond value detaches the copy from the source's
            // mutable Date.
            setImportTime(((Node) obj).getImportTime() != null ? new Date(((Node) obj).getImportTime().getTime()) : null);
            setRegistrationTime(((Node) obj).getRegistrationTime() != null ? new Date(((Node) obj).getRegistrationTime().getTime()) : null);
            setOsInformation(((Node) obj).getOsInformation() != null ? ((Node) obj).getOsInformation().clone() : null);
            setHardwareInformation(((Node) obj).getHardwareInformation() != null ? ((Node) obj).getHardwareInformation().clone() : null);
            // The BIOS date is shared with the source, not copied.
            setBiosDate(((Node) obj).getBiosDate());
            setCustomFields(((Node) obj).getCustomFields() != null ? new HashMap<>(((Node) obj).getCustomFields()) : null);
            setHardwareType(((Node) obj).getHardwareType());
            // A null source leaves this node's existing server roles in place instead of clearing
            // them.
            if (((Node) obj).getServerRoles() != null) {
                setServerRoles(new HashSet<>(((Node) obj).getServerRoles()));
            }
            setLastRemoteConnectionSource(((Node) obj).getLastRemoteConnectionSource());
            // The CID properties group follows the same setGroups switch as group membership.
            if (setGroups) {
                setCidPropertiesGroup(((Node) obj).getCidPropertiesGroup());
            }
            setLocalAccounts(((Node) obj).getLocalAccounts() != null ? new ArrayList<>(((Node) obj).getLocalAccounts()) : null);
            setWindows11ImageUpgradeCompatibility(((Node) obj).getWindows11ImageUpgradeCompatibility());
            setWindows11InplaceUpgradeCompatibility(((Node) obj).getWindows11InplaceUpgradeCompatibility());
            if (getLog().isTraceEnabled()) {
                getLog().trace("Done with setValues for this: " + this);
            }
        }
    }

    /**
     * Get iHost certificate.
     *
     * @return iHost certificate
     */
    @Override
    @XmlJavaTypeAdapter(X509CertificateAdapter.class)
    public X509Certificate getIHostCertificate() {
        return ihostCertificate;
    }

    @Override
    public void setIHostCertificate(X509Certificate certificate) {
        this.ihostCertificate = certificate;
    }

    @Override
    @XmlJavaTypeAdapter(PKCS10CertificationRequestAdapter.class)
    public PKCS10CertificationRequest getIHostCertificateRequest() {
        return ihostCertificateRequest;
    }

    @Override
    public void setIHostCertificateRequest(PKCS10CertificationRequest ihostCertificateRequest) {
        this.ihostCertificateRequest = ihostCertificateRequest;
    }

    /**
     * Joins group names with the audit multivalue separator, for example "A", "B" and "C" become
     * A, separator, B, separator, C. A null or empty group collection gives the empty multivalue
     * placeholder instead of an empty string.
     */
    private String getGroupsAuditMessage() {

        StringBuffer strbf = new StringBuffer();
        if (getGroups() != null && getGroups().size() > 0) {
            for (NodeGroup group : getGroups()) {
                if (strbf.length() > 0) {
                    strbf.append(Strings.MULTIVALUE_SEPARATOR_AUDIT_VALUE);
                }
                strbf.append(group.getName());
            }
        } else {
            strbf.append(Strings.EMPTY_MULTIVALUE_SEPARATOR_VALUE);
        }

        return strbf.toString();
    }

    /**
     * Values are positional: a name label, name, FQMN, management address or the empty
     * placeholder, description, the combined options text and the group names.
     * getManagementInterface runs twice here, sorting the interfaces each time.
     */
    @Override
    protected Object[] getAuditMessageValues() {

        return new Object[] { Strings.getString("Common.Asset.Name"),
                getName(),
                getFQMN(),
                getManagementInterface() != null ? getManagementInterface().getIpAddress().getHostAddress() : Strings.EMPTY_MULTIVALUE_SEPARATOR_VALUE,
                getDescription(),
                getIdentityOptionsAuditMessage(getIDriverUpdateInterval(), getIHostConfig(), getSystemHealthCheckConfiguration(), getStatisticsCollectionInterval(), getDriverStatisticsOptions(),
                        getStatisticsNumberOfProcesses(), getApplicationProcessFilter(), getRemotePortFilter(), getIPAddressFilter(),
                        getDomainFilter(), getUserDocFolders(), getUserDocExtensions(),
                        getNetworkTestServers(), getTraceroutePorts(), getEventLogLogs(), getEventLogLevels(), getEventLogIds(),
                        getNumAutoDeleteDays(), getCidRetentionPeriodDays(), getCidMaxUploadCount(),
                        getProcessFileWriteDetailLevel(),
                        getProcessFileWriteDetailDepth(),
                        getProcessFileWriteDetailProcesses(),
                        getProcessFileWriteDetailCallbackCount(),
                        getProcessFileWriteDetailCallbackAfterLogin(),
                        getProcessFileWriteDetailOnlyWhenLoggedIn(),
                        getProcessFileWriteDetailProcessOwner(),
                        getProcessFileWriteDetailFolders(),
                        getSpeedTestDaysOfWeek(),
                        getSpeedTestFrequencyHours(),
                        getSpeedTestNetworkAddresses(),
                        getSpeedTestDayStartOffsetMin(),
                        getSpeedTestDayStopOffsetMin(),
                        getDexConfiguration()
                ),
                getGroupsAuditMessage()
        };
    }

    /**
     * True only for DES, TRIPLEDES or BLOWFISH; null or any other value gives false.
     */
    private boolean isValidEncryptionAlgorithm(final EncryptionAlgorithm ea) {

        return ea == EncryptionAlgorithm.DES ||
                ea == EncryptionAlgorithm.TRIPLEDES ||
                ea == EncryptionAlgorithm.BLOWFISH;
    }

    /**
     * Excluded from XML serialization.
     *
     * @return system health check configuration
     */
    @Override
    @XmlTransient
    public SystemHealthCheckConfiguration getSystemHealthCheckConfiguration() {
        return systemHealthCheckConfiguration;
    }

    @Override
    public void setSystemHealthCheckConfiguration(SystemHealthCheckConfiguration systemHealthCheckConfiguration) {
        this.systemHealthCheckConfiguration = systemHealthCheckConfiguration;
    }

    /**
     * Collects the existing value of every component whose name matches, ignoring case, across all
     * result factors of the given type. For example, one type 0 factor with component "name"
     * holding "X" yields ["X"]. It returns null both when no health check result is set and when
     * nothing matches, never an empty collection.
     */
    private Collection<String> getHealthCheckResultProductComponentExistingValues(int type, String factorComponentName) {

        HealthCheckResult hcResult = getHealthCheckResult();
        if (hcResult == null) {
            return null;
        }
        Collection<String> existingValues = new ArrayList<>();
        for (HealthResultFactor factor : hcResult.getHealthResultFactors()) {
            if (factor.getType() == type) {
                for (HealthResultFactorComponent comp : factor.getComponents()) {
                    if (comp.getName().equalsIgnoreCase(factorComponentName)) {
                        existingValues.add(comp.getExistingValue());
                    }
                }
            }
        }
        return existingValues.size() > 0 ? existingValues : null;
    }

    /**
     * The type argument groups these getters: 0 for the antivirus ones, 1 for anti-spyware and 2
     * for firewall, each asking for the Name, Vendor or Version component.
     */
    public Collection<String> getAntiVirusNames() {
        return getHealthCheckResultProductComponentExistingValues(0, "Name");
    }

    public Collection<String> getAntiVirusVendors() {
    	return getHealthCheckResultProductComponentExistingValues(0, "Vendor");
    }

    public Collection<String> getAntiVirusVersions() {
        return getHealthCheckResultProductComponentExistingValues(0, "Version");
    }

    public Collection<String> getAntiSpywareNames() {
    	return getHealthCheckResultProductComponentExistingValues(1, "Name");
    }

    public Collection<String> getAntiSpywareVendors() {
        return getHealthCheckResultProductComponentExistingValues(1, "Vendor");
    }

    public Collection<String> getAntiSpywareVersions() {
        return getHealthCheckResultProductComponentExistingValues(1, "Version");
    }

    public Collection<String> getFirewallNames() {
        return getHealthCheckResultProductComponentExistingValues(2, "Name");
    }

    public Collection<String> getFirewallVendors() {
        return getHealthCheckResultProductComponentExistingValues(2, "Vendor");
    }

    public Collection<String> getFirewallVersions() {
        return getHealthCheckResultProductComponentExistingValues(2, "Version");
    }

    @Override
    public VmType getVmType() {
        return vmType;
    }

    @Override
    public void setVmType(VmType vmType) {
        this.vmType = vmType;
    }
}
