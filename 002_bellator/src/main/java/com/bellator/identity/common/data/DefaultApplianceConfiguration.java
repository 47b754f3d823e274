/*
 * Holds one appliance's network, DNS, mail, NTP, SNMP, SSH, time, collector and platform settings
 * as a mutable bean. It is exchanged with the backend services as a JAXB element and is also
 * Serializable. Many setters carry @ConsoleVariable, which ties them to a named console variable
 * (mostly the string constants below), and many getters carry @ConsoleCommand with the console
 * write command for that value. Apart from the constructor, which pre-builds the bridge settings,
 * only isCloud derives anything, and it does so from the platform string. Every other member is a
 * plain accessor with no validation, so callers must supply values in the expected form.
 */
package com.bellator.identity.common.data;

import com.bellator.common.net.jaxb.adapters.InetAddressAdapter;
import com.bellator.identity.common.data.annotations.ConsoleCommand;
import com.bellator.identity.common.data.annotations.ConsoleVariable;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang3.StringUtils;

// the element the backend services name it (@WebParam/@WebResult), so XFire writes it as that part
@XmlRootElement(name = "applianceConfiguration", namespace = "http://www.bellator.com/identity/common/backend")
@XmlType(name = "ApplianceConfigurationType")
public class DefaultApplianceConfiguration implements Serializable, ApplianceConfiguration {
    public static final String SETMGRIP = "SETMGRIP";
    public static final String SETMGRNETMASK = "SETMGRNETMASK";
    public static final String SETMGRDEFAULTGATEWAY = "SETMGRDEFAULTGATEWAY";
    public static final String SETMGRSPEED = "SETMGRSPEED";
    public static final String SETMGRDUPLEX = "SETMGRDUPLEX";
    public static final String SETMGRMTU = "SETMGRMTU";
    public static final String SNMPCOMMUNITY = "SNMPCOMMUNITY";
    public static final String SNMPLOCATION = "SNMPLOCATION";
    public static final String SNMPCONTACT = "SNMPCONTACT";
    public static final String SNMPENABLED = "SNMPENABLED";
    public static final String SETSSHTNCONSOLE = "SETSSHTNCONSOLE";
    public static final String SETSSH = "SETSSH";
    public static final String SETNTPSERVER = "SETNTPSERVER";
    public static final String SETNTP = "SETNTP";
    public static final String DNSSERVER = "DNSSERVER";
    public static final String DNSSEARCH = "DNSSEARCH";
    public static final String SETTYPE = "SETTYPE";
    public static final String SETHOSTNAME = "SETHOSTNAME";
    public static final String SETIMANAGERFQDN = "SETIMANAGERFQDN";
    public static final String SETUPDATECLIENT = "SETUPDATECLIENT";
    public static final String MAILRELAY = "MAILRELAY";
    public static final String MAILPORT = "MAILPORT";
    public static final String MAILFROM = "MAILFROM";
    public static final String MAILTO = "MAILTO";
    public static final String NETAUDITTIME = "NETAUDITTIME";
    public static final String PROMPT = "PROMPT";
    public static final String LINES = "LINES";
    public static final String SETROOTPASSWD = "SETROOTPASSWD";
    public static final String SETFRIENDPASSWD = "SETFRIENDPASSWD";
    public static final String SETTNCONSOLEPASSWD = "SETTNCONSOLEPASSWD";
    public static final String SETIMANAGER = "SETIMANAGER";
    /**
     * The value here is "SYSTEMTZ", not the constant name, and setTimeZone is bound to this value.
     */
    public static final String SYSTEMTIMEZONE = "SYSTEMTZ";
    public static final String BUILDDATE = "SETBUILDDATE";
    private String hostName = null;
    private String ipAddress = null;
    private String fqdn = null;
    /**
     * Unlike most string fields, this one starts as an empty string rather than null, so
     * getNatAddress returns "" until it is set. No console annotation is attached to either of its
     * accessors.
     */
    private String natAddress = "";
    private String networkMask = null;
    private String defaultGateway = null;
    private String dnsServers = null;
    private String domainSearchOrder = null;

    /**
     * Speed of the appliance.  Value could be:.
     * auto = auto
     * 10 = 10BaseT
     * 100 = 100BaseT
     * 1000 = 1000BaseT
     */
    private String hostSpeed = null;
    private String hostDuplex = null;
    private String hostMTU = null;
    /**
     * The null here is always replaced by the constructor, so a new instance starts with an empty
     * BridgeConfiguration rather than null.
     */
    private BridgeConfiguration bridgeConfiguration = null;

    private String managerAddress = null;
    private String mailRelay = null;
    /**
     * As an int, this defaults to 0 until set, so 0 means "never set" rather than a real port.
     */
    private int mailPort;
    /**
     * Both mail addresses start as empty strings, so a caller checking for "no address" must test
     * for emptiness, not only for null.
     */
    private String defaultFromEmail = "";
    private String defaultToEmail = "";

    private boolean ntpEnabled = false;
    private String ntpServers = null;

    /* *****  SNMP Related Settings ********************** */
    private boolean snmpEnabled = false;
    private String snmpCommunityString = null;
    private String snmpContactInformation = null;
    private String snmpLocation = null;

    private boolean ssh = false;
    private String version = null;
    /**
     * Set through the SETTYPE console variable, whose type is "manager-boolean" rather than the
     * plain "boolean" used by SETNTP and SSH.
     */
    private boolean isManager = false;
    private Date systemTime = null;
    private String timeZone = null;
    /**
     * These are the default speed choices. getHostSpeeds returns this array itself, so a caller
     * that edits the returned array changes this instance's choices too.
     */
    private String[] hostSpeeds = {"auto", "10", "100", "1000"};
    /**
     * These are the default duplex choices, with the same sharing rule as hostSpeeds.
     * setHostDuplex does not consult this list.
     */
    private String[] hostDuplexes = {"half", "full", "auto"};
    private String auditTime = null;
    /**
     * No console annotation is attached here; the value is set only through setNtpSupported.
     */
    private boolean ntpSupported;
    private InetAddress databaseIpAddress;

    private String mentokTabName;

    private String loginBannerText;
    private boolean loginBannerTextEnabled;
    private String apiClientAddresses;
    private boolean displayEula;
    private Date buildDate;
    private String hardwareId;
    private String authApiClientWhitelistAddresses; // Comma separated list of IP addresses allowed to access Auth API
    private String authApiClientBlacklistAddresses; // Comma separated list of IP addresses denied Auth API
    private boolean cidCollector;
    private boolean networkCollector;
    private boolean fullStoryActive;
    private boolean metered;
    private String platform;
    /**
     * The URL of the software update site; its host names the hub when no hub address is set.
     */
    private String softwareUpdateSite;
    private InetAddress hubIpAddress;

    @Override
    public String getAuthApiClientWhitelistAddresses() {
        return authApiClientWhitelistAddresses;
    }

    @Override
    public void setAuthApiClientWhitelistAddresses(String apiClientAddresses) {
        this.authApiClientWhitelistAddresses = apiClientAddresses;
    }

    @Override
    public String getAuthApiClientBlacklistAddresses() {
        return authApiClientBlacklistAddresses;
    }

    @Override
    public void setAuthApiClientBlacklistAddresses(String apiClientAddresses) {
        this.authApiClientBlacklistAddresses = apiClientAddresses;
    }

    @Override
    public boolean isDisplayEula() {
        return displayEula;
    }

    @Override
    public void setDisplayEula(boolean displayEula) {
        this.displayEula = displayEula;
    }

    @Override
    public String getApiClientAddresses() {
        return apiClientAddresses;
    }

    @Override
    public void setApiClientAddresses(String apiClientAddresses) {
        this.apiClientAddresses = apiClientAddresses;
    }

    @Override
    public String getLoginBannerText() {
        return loginBannerText;
    }

    public void setLoginBannerText(String loginBannerText) {
        this.loginBannerText = loginBannerText;
    }

    @Override
    public boolean isLoginBannerTextEnabled() {
        return loginBannerTextEnabled;
    }

    public void setLoginBannerTextEnabled(boolean loginBannerTextEnabled) {
        this.loginBannerTextEnabled = loginBannerTextEnabled;
    }

    @Override
    public String getMentokTabName() {
        return mentokTabName;
    }

    @Override
    public void setMentokTabName(String mentokTabName) {
        this.mentokTabName = mentokTabName;
    }

    /**
     * JAXB binds this property through its getter, and the adapter on the getter turns the
     * InetAddress into and out of a form the XML can carry. The setter needs no annotation of its
     * own.
     */
    @Override
    @XmlJavaTypeAdapter(InetAddressAdapter.class)
    public InetAddress getDatabaseIpAddress() {
        return databaseIpAddress;
    }

    @Override
    public void setDatabaseIpAddress(InetAddress databaseIpAddress) {
        this.databaseIpAddress = databaseIpAddress;
    }

    /**
     * A public no-argument constructor is needed so that JAXB can create instances while
     * unmarshalling. It also installs a fresh BridgeConfiguration so that getBridgeConfiguration
     * is non-null by default.
     */
    public DefaultApplianceConfiguration() {
        this.bridgeConfiguration = new BridgeConfiguration();
    }

    @Override
    public BridgeConfiguration getBridgeConfiguration() {
        return bridgeConfiguration;
    }

    /**
     * This stores whatever is passed, including null, which replaces the default built by the
     * constructor.
     */
    @Override
    public void setBridgeConfiguration(BridgeConfiguration bridgeConfiguration) {
        this.bridgeConfiguration = bridgeConfiguration;
    }

    @Override
    public boolean isNtpSupported() {
        return ntpSupported;
    }

    @Override
    public void setNtpSupported(boolean ntpSupported) {
        this.ntpSupported = ntpSupported;
    }


    @Override
    @ConsoleCommand(writeCommand = "set management default gateway", type = "string", ignoreOnCloud = true)
    public String getDefaultGateway() {
        return defaultGateway;
    }

    @Override
    @ConsoleVariable(variableName = SETMGRDEFAULTGATEWAY, type = "string")
    public void setDefaultGateway(final String defaultGateway) {
        this.defaultGateway = defaultGateway;
    }

    @Override
    @ConsoleCommand(writeCommand = "set dns server", type = "string")
    public String getDnsServers() {
        return this.dnsServers;
    }

    @Override
    @ConsoleVariable(variableName = DNSSERVER, type = "string")
    public void setDnsServers(final String dnsServers) {
        this.dnsServers = dnsServers;
    }

    @Override
    @ConsoleCommand(writeCommand = "set dns search", type = "string")
    public String getDomainSearchOrder() {
        return domainSearchOrder;
    }

    @Override
    @ConsoleVariable(variableName = DNSSEARCH, type = "string")
    public void setDomainSearchOrder(final String domainSearchOrder) {
        this.domainSearchOrder = domainSearchOrder;
    }


    /**
     * The console command for the fqdn says "hub dns name", while its setter is bound to
     * SETIMANAGERFQDN. Both names refer to this one field.
     */
    @Override
    @ConsoleCommand(writeCommand = "set system hub dns name", type = "string")
    public String getFqdn() {
        return this.fqdn;
    }

    @Override
    @ConsoleVariable(variableName = SETIMANAGERFQDN, type = "string")
    public void setFqdn(final String fqdn) {
        this.fqdn = fqdn;
    }

    @Override
    public String getHostDuplex() {
        return hostDuplex;
    }

    /**
     * The setter is bound to SETMGRDUPLEX, but no console command is attached to the getter. Any
     * string is accepted.
     */
    @Override
    @ConsoleVariable(variableName = SETMGRDUPLEX, type = "string")
    public void setHostDuplex(final String hostDuplex) {
        this.hostDuplex = hostDuplex;
    }

    @Override
    public String getHostMTU() {
        return hostMTU;
    }

    @Override
    @ConsoleVariable(variableName = SETMGRMTU, type = "string")
    public void setHostMTU(final String hostMTU) {
        this.hostMTU = hostMTU;
    }

    @Override
    @ConsoleCommand(writeCommand = "set system hostname", type = "string")
    public String getHostName() {
        return hostName;
    }

    @Override
    @ConsoleVariable(variableName = SETHOSTNAME, type = "string")
    public void setHostName(final String hostName) {
        this.hostName = hostName;
    }

    /**
     * Speed of the appliance.  Value could be:
     * auto = auto
     * 10 = 10BaseT
     * 100 = 100BaseT
     * 1000 = 1000BaseT.
     */
    @Override
    public String getHostSpeed() {
        return hostSpeed;
    }

    @Override
    @ConsoleVariable(variableName = SETMGRSPEED, type = "string")
    public void setHostSpeed(final String hostSpeed) {
        this.hostSpeed = hostSpeed;
    }

    @Override
    @ConsoleCommand(writeCommand = "set management ip", type = "string", ignoreOnCloud = true)
    public String getIpAddress() {
        return ipAddress;
    }

    @Override
    @ConsoleVariable(variableName = SETMGRIP, type = "string")
    public void setIpAddress(final String ipAddress) {
        this.ipAddress = ipAddress;
    }

    @Override
    public boolean isManager() {
        return isManager;
    }

    @Override
    @ConsoleVariable(variableName = SETTYPE, type = "manager-boolean")
    public void setManager(final boolean manager) {
        isManager = manager;
    }

    @Override
    @ConsoleCommand(writeCommand = "set system imanager address", type = "string")
    public String getManagerAddress() {
        return managerAddress;
    }

    @Override
    @ConsoleVariable(variableName = SETIMANAGER, type = "string")
    public void setManagerAddress(final String managerAddress) {
        this.managerAddress = managerAddress;
    }

    @Override
    @ConsoleCommand(writeCommand = "set system mail relay", type = "string")
    public String getMailRelay() {
        return mailRelay;
    }

    @Override
    @ConsoleVariable(variableName = MAILRELAY, type = "string")
    public void setMailRelay(final String mailRelay) {
        this.mailRelay = mailRelay;
    }

    /**
     * This getter and the one for ntp enabled carry a non-string console type ("int" and
     * "boolean"). The others use "string".
     */
    @Override
    @ConsoleCommand(writeCommand = "set system mail port", type = "int")
    public int getMailPort() {
        return mailPort;
    }

    @Override
    @ConsoleVariable(variableName = "MAILPORT", type = "int")
    public void setMailPort(final int mailPort) {
        this.mailPort = mailPort;
    }

    /**
     * The from and to addresses have console variables, MAILFROM and MAILTO, on their setters but
     * no console command on their getters.
     */
    @Override
    @ConsoleVariable(variableName = MAILFROM, type = "string")
    public void setDefaultFromEmail(final String email) {
        this.defaultFromEmail = email;
    }

    @Override
    public String getDefaultFromEmail() {
        return this.defaultFromEmail;
    }

    @Override
    @ConsoleVariable(variableName = MAILTO, type = "string")
    public void setDefaultToEmail(final String email) {
        this.defaultToEmail = email;
    }

    @Override
    public String getDefaultToEmail() {
        return this.defaultToEmail;
    }

    @Override
    public String getNatAddress() {
        return natAddress;
    }

    /**
     * This setter can overwrite the empty-string default with null, after which getNatAddress
     * returns null.
     */
    @Override
    public void setNatAddress(final String natAddress) {
        this.natAddress = natAddress;
    }

    @Override
    @ConsoleCommand(writeCommand = "set management netmask", type = "string", ignoreOnCloud = true)
    public String getNetworkMask() {
        return networkMask;
    }

    @Override
    @ConsoleVariable(variableName = SETMGRNETMASK, type = "string")
    public void setNetworkMask(final String networkMask) {
        this.networkMask = networkMask;
    }

    @Override
    @ConsoleCommand(writeCommand = "set ntp", type = "boolean")
    public boolean isNtpEnabled() {
        return ntpEnabled;
    }

    @Override
    @ConsoleVariable(variableName = SETNTP, type = "boolean")
    public void setNtpEnabled(final boolean ntpEnabled) {
        this.ntpEnabled = ntpEnabled;
    }

    @Override
    @ConsoleCommand(writeCommand = "set ntp server", type = "string")
    public String getNtpServers() {
        return ntpServers;
    }

    @Override
    @ConsoleVariable(variableName = SETNTPSERVER, type = "string")
    public void setNtpServers(final String ntpServers) {
        this.ntpServers = ntpServers;
    }

    /**
     * For SNMP, the setters carry console variables, but none of the getters carries a console
     * command.
     */
    @Override
    public String getSnmpCommunityString() {
        return snmpCommunityString;
    }

    @Override
    @ConsoleVariable(variableName = SNMPCOMMUNITY, type = "string")
    public void setSnmpCommunityString(final String snmpCommunityString) {
        this.snmpCommunityString = snmpCommunityString;
    }

    @Override
    public String getSnmpContactInformation() {
        return snmpContactInformation;
    }

    @Override
    @ConsoleVariable(variableName = SNMPCONTACT, type = "string")
    public void setSnmpContactInformation(final String snmpContactInformation) {
        this.snmpContactInformation = snmpContactInformation;
    }

    @Override
    public boolean isSnmpEnabled() {
        return snmpEnabled;
    }

    @Override
    @ConsoleVariable(variableName = SNMPENABLED, type = "boolean")
    public void setSnmpEnabled(final boolean snmpEnabled) {
        this.snmpEnabled = snmpEnabled;
    }

    @Override
    public String getSnmpLocation() {
        return snmpLocation;
    }

    @Override
    @ConsoleVariable(variableName = SNMPLOCATION, type = "string")
    public void setSnmpLocation(final String snmpLocation) {
        this.snmpLocation = snmpLocation;
    }

    @Override
    public boolean isSsh() {
        return ssh;
    }

    @Override
    @ConsoleVariable(variableName = SETSSH, type = "boolean")
    public void setSsh(final boolean ssh) {
        this.ssh = ssh;
    }

    @Override
    public Date getSystemTime() {
        return systemTime;
    }

    /**
     * This keeps the caller's Date object itself, since java.util.Date is mutable, so later
     * changes made through the caller's reference appear here.
     */
    @Override
    public void setSystemTime(final Date systemTime) {
        this.systemTime = systemTime;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public void setVersion(final String version) {
        this.version = version;
    }

    @Override
    @ConsoleCommand(writeCommand = "set system timezone", type = "string")
    public String getTimeZone() {
        return this.timeZone;
    }

    @Override
    @ConsoleVariable(variableName = SYSTEMTIMEZONE, type = "string")
    public void setTimeZone(final String timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * This returns the field directly, with no copy. See the note on hostSpeeds.
     */
    @Override
    public String[] getHostSpeeds() {
        return hostSpeeds;
    }

    @Override
    public void setHostSpeeds(String[] hostSpeeds) {
        this.hostSpeeds = hostSpeeds;
    }

    @Override
    public String[] getHostDuplexes() {
        return hostDuplexes;
    }

    @Override
    public void setHostDuplexes(String[] hostDuplexes) {
        this.hostDuplexes = hostDuplexes;
    }

    @Override
    public String getAuditTime() {
        return this.auditTime;
    }

    @Override
    @ConsoleVariable(variableName = NETAUDITTIME, type = "string")
    public void setAuditTime(final String auditTimeFrame) {
        this.auditTime = auditTimeFrame;
    }

    @Override
    public Date getBuildDate() {
        return buildDate;
    }

    /**
     * The console type is "epoch", unlike the string, int and boolean types used elsewhere, yet
     * the field holds a Date.
     */
    @ConsoleVariable(variableName = BUILDDATE, type = "epoch")
    public void setBuildDate(Date buildDate) {
        this.buildDate = buildDate;
    }

    @Override
    public String getHardwareId() {
        return hardwareId;
    }

    /**
     * This binding uses the literal "SETHWPROFILE", which has no matching constant in this class,
     * and it writes to hardwareId.
     */
    @ConsoleVariable(variableName = "SETHWPROFILE", type = "string")
    public void setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId;
    }

    @Override
    public boolean isCidCollector() {
        return cidCollector;
    }

    public void setCidCollector(boolean cidCollector) {
        this.cidCollector = cidCollector;
    }

    @Override
    public boolean isNetworkCollector() {
        return networkCollector;
    }

    public void setNetworkCollector(boolean networkCollector) {
        this.networkCollector = networkCollector;
    }

    @Override
    public boolean isFullStoryActive() {
        return fullStoryActive;
    }

    @Override
    public void setFullStoryActive(boolean fullStoryActive) {
        this.fullStoryActive = fullStoryActive;
    }

    @Override
    public boolean isMetered() {
        return metered;
    }

    @Override
    public void setMetered(boolean metered) {
        this.metered = metered;
    }

    @Override
    public String getPlatform() {
        return platform;
    }

    @Override
    public void setPlatform(String platform) {
        this.platform = platform;
    }

    @Override
    public String getSoftwareUpdateSite() {
        return softwareUpdateSite;
    }

    @Override
    public void setSoftwareUpdateSite(String softwareUpdateSite) {
        this.softwareUpdateSite = softwareUpdateSite;
    }

    @Override
    @XmlJavaTypeAdapter(InetAddressAdapter.class)
    public InetAddress getHubIpAddress() {
        return hubIpAddress;
    }

    @Override
    public void setHubIpAddress(InetAddress hubIpAddress) {
        this.hubIpAddress = hubIpAddress;
    }

    /**
     * The platform is read through getPlatform rather than the field, so an override of that
     * getter is honoured. The local variable shadows the field of the same name.
     */
    @Override
    public boolean isCloud() {
        String platform = getPlatform();
        // isNotEmpty rejects both null and "", so an unset platform is never cloud. The match
        // ignores case, so "AWS", "Azure" and "gcp" all give true, while "onprem" or " aws" (with
        // a leading space) give false.
        return StringUtils.isNotEmpty(platform) &&
                (platform.equalsIgnoreCase("aws") ||
                        platform.equalsIgnoreCase("azure") ||
                        platform.equalsIgnoreCase("gcp"));
    }
}
