/*
 * Turns a client's update message into one object that registration code reads through getters.
 * The message goes either to an UpdateRequestHandler, whose parsed values are then copied in field
 * by field, or, when there is no handler, through a small decoder for comma-separated key=value
 * pairs. A third constructor fills only a few fields from a CertificateRequest. Because parse is
 * public, an instance made with the no-argument constructor can be filled later. Any field a parse
 * does not write keeps its earlier value.
 */
package com.bellator.identity.imanager.backend.server.registration.util;

import com.bellator.common.logging.LoggingObject;
import com.bellator.identity.common.data.ApplicationService;
import com.bellator.identity.common.data.CertificateRequest;
import com.bellator.identity.common.data.DesktopApplication;
import com.bellator.identity.common.data.DesktopApplicationInstance;
import com.bellator.identity.common.data.HardwareInformation;
import com.bellator.identity.common.data.OsInformation;
import com.bellator.identity.common.data.stats.SummaryReport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.xml.sax.SAXException;

/**
 * Extends LoggingObject to get the debug and warn calls used while parsing.
 */
public final class UpdateRequest extends LoggingObject {

    public static final String IP_SEPARATOR = ":";
    /**
     * parseToken matches the token keys below case-insensitively, so sid=5 and SID=5 have the same
     * effect.
     */
    private static final String SID_TOKEN = "SID";
    private static final String DRIVER_TOKEN = "DRIVER";
    private static final String OS_TOKEN = "OS";
    private static final String HOSTNAME_TOKEN = "HOSTNAME";
    private static final String IP_TOKEN = "IPADDRESSES";
    /**
     * Pairs are split on commas first and then each pair on the equals sign, so neither character
     * can appear inside a value.
     */
    private static final String TOKEN_SEPARATOR = ",";
    private static final String TOKEN_VALUE_SEPARATOR = "=";
    private String driver;
    private String hostname;
    /**
     * Holds one row per address. The key=value path stores each row as a two-element array whose
     * second slot is null, while the handler path stores the rows as the handler returns them.
     */
    private InetAddress[][] ips;
    private OsInformation osInformation;
    /**
     * Stays 0 when no parse supplies a sid.
     */
    private int sid;
    /**
     * Holds a profile string, either from the handler or built in the certificate constructor; the
     * key=value path never sets it.
     */
    private String hardwareInfo;
    private int healthLevel;
    private String healthReport;
    private long keyTableVersion;
    private String vmInfo;
    private Collection<SummaryReport> statisticsReports;
    private Date biosDate;
    private Long uptime;
    private Long bootDelayMs;
    /**
     * Only its setter writes this field; no parsing path here touches it.
     */
    private boolean requestSanitized;
    private Collection<DesktopApplication> desktopApplications;
    private Collection<DesktopApplicationInstance> desktopApplicationInstances;
    private Collection<ApplicationService> applicationServices;
    private boolean invalidUidsEncountered;
    private Map<String, String> customUserFields;
    private String hardwareType;
    private Set<String> serverRoles;
    private Collection<String[]> nfsFilesystems;
    private Collection<InetAddress> defaultRoutes;
    private Collection<String> dnsServers;
    private Collection<String> ntpServers;
    private Collection<String> ssids;
    private boolean unsupportedStats;
    /**
     * Only its setter writes this field; parsing exceptions are thrown to the caller, not stored
     * here.
     */
    private Exception parseException;
    private HardwareInformation hardwareInformation;
    private Date bootTime;

    /**
     * Leaves every field at its default until parse or the setters fill it.
     */
    public UpdateRequest() {
    }

    /**
     * With no handler the comma-separated decoder runs. A NumberFormatException from a non-numeric
     * sid is not caught and escapes the constructor.
     */
    public UpdateRequest(String updateString) throws SAXException, IOException {
        if (this.isDebugEnabled()) {
            this.debug("Parsing request: " + updateString);
        }
        parse(updateString, null);
    }

    public UpdateRequest(String updateString, UpdateRequestHandler requestHandler)
        throws SAXException, IOException {
        if (this.isDebugEnabled()) {
            this.debug("Parsing request: " + updateString + ", xmlHandler: " + requestHandler);
        }
        parse(updateString, requestHandler);
    }

    /**
     * The handler argument alone picks the format. Without a handler the plain decoder calls
     * indexOf on the string, so the string must not be null.
     */
    public void parse(String updateString, UpdateRequestHandler requestHandler)
        throws SAXException, IOException {
        if (requestHandler != null) {
            decodeUpdateRequest(updateString, requestHandler);
        } else {
            decodeNonXmlRequest(updateString);
        }
    }

    /**
     * Fills only vmInfo, hostname and hardwareInfo. The hostname is the FQDN as given, without the
     * lowercasing and trailing-dot removal that the HOSTNAME token gets. hardwareInfo is the
     * profile string built from the request's device lists, with 0.5f passed through unchanged.
     */
    public UpdateRequest(CertificateRequest request) {
        vmInfo = request.getVmInfo();
        hostname = request.getFQDN();
        hardwareInfo = new DefaultHardwareProfile(request.getNetworkDeviceInformation(),
            request.getDiskDriveInformation(), request.getNonDockableDeviceInfo(),
            request.getNonUniqueDeviceInfo(), 0.5f).toProfileString();
    }

    public Exception getParseException() {
        return parseException;
    }

    public void setParseException(Exception parseException) {
        this.parseException = parseException;
    }

    public boolean isUnsupportedStats() {
        return unsupportedStats;
    }

    public void setUnsupportedStats(boolean unsupportedStats) {
        this.unsupportedStats = unsupportedStats;
    }

    public Collection<String> getDnsServers() {
        return dnsServers;
    }

    public Collection<String> getNtpServers() {
        return ntpServers;
    }

    public Collection<String> getSsids() {
        return ssids;
    }

    public Collection<String[]> getNfsFilesystems() {
        return nfsFilesystems;
    }

    public Set<String> getServerRoles() {
        return serverRoles;
    }

    public void setServerRoles(Set<String> serverRoles) {
        this.serverRoles = serverRoles;
    }

    public boolean isInvalidUidsEncountered() {
        return invalidUidsEncountered;
    }

    public void setInvalidUidsEncountered(boolean invalidUidsEncountered) {
        this.invalidUidsEncountered = invalidUidsEncountered;
    }

    public boolean isRequestSanitized() {
        return requestSanitized;
    }

    public void setRequestSanitized(boolean requestSanitized) {
        this.requestSanitized = requestSanitized;
    }

    private void decodeNonXmlRequest(String updateString) {
        // handle simple update request which sends a comma separated
        // list
        // If there are no commas assume the request contains only the
        // sid
        if (updateString.indexOf(TOKEN_SEPARATOR) >= 0) {
            decodeUpdateRequest(updateString);
        } else {
            // A message with no comma is parsed whole as a number, so "42" gives sid 42. A message
            // such as "SID=42" throws NumberFormatException, because it never reaches the token
            // parser.
            sid = Integer.parseInt(updateString);
        }
    }

    public Collection<DesktopApplication> getDesktopApplications() {
        return desktopApplications;
    }

    public void setDesktopApplications(Collection<DesktopApplication> desktopApplications) {
        this.desktopApplications = desktopApplications;
    }

    public Collection<DesktopApplicationInstance> getDesktopApplicationInstances() {
        return desktopApplicationInstances;
    }

    public Collection<ApplicationService> getApplicationServices() {
        return applicationServices;
    }

    public void setDesktopApplicationInstances(
        Collection<DesktopApplicationInstance> desktopApplicationInstances) {
        this.desktopApplicationInstances = desktopApplicationInstances;
    }

    private void decodeUpdateRequest(String updateString) {
        // StringTokenizer skips empty pieces, so "SID=5,,DRIVER=x" yields two tokens. A key that
        // appears again overwrites its earlier value.
        StringTokenizer strtk = new StringTokenizer(updateString, TOKEN_SEPARATOR);
        while (strtk.hasMoreTokens()) {
            parseToken(strtk.nextToken());
        }
    }

    /**
     * An exception from the handler still propagates after the finally block has run. A caller
     * that catches it can therefore read the partial values already copied into this object.
     */
    private void decodeUpdateRequest(String updateRequest, UpdateRequestHandler requestHandler)
        throws SAXException, IOException {
        // parse xml
        try {
            requestHandler.parseUpdateRequest(updateRequest);
        } finally {
            // copy whatever the handler parsed, even if parsing failed
            sid = requestHandler.getSid();
            driver = requestHandler.getDriverType();
            hardwareInfo = requestHandler.getHardwareInfo();
            osInformation = requestHandler.getOsInformation();
            hostname = requestHandler.getHostname();
            // ips is replaced only when the handler reports addresses; a null collection leaves
            // the earlier value, which is null on a fresh instance.
            if (requestHandler.getIpAddresses() != null) {
                // The array is sized to the collection and filled in its iteration order.
                ips = new InetAddress[requestHandler.getIpAddresses().size()][];
                int index = 0;
                for (InetAddress[] ip : requestHandler.getIpAddresses()) {
                    ips[index++] = ip;
                }
            }
            keyTableVersion = requestHandler.getKeyTableVersion();
            healthLevel = requestHandler.getHealthLevel();
            healthReport = requestHandler.getHealthReportXml();
            vmInfo = requestHandler.getVmInfo();
            // Statistics reports are copied into a new ArrayList; the other collections are stored
            // as the handler returns them.
            statisticsReports = requestHandler.getStatisticsReports() != null ? new ArrayList<>(
                requestHandler.getStatisticsReports()) : null;
            biosDate = requestHandler.getBiosDate();
            uptime = requestHandler.getUptime();
            bootDelayMs = requestHandler.getBootDelayMs();
            hardwareInformation = requestHandler.getHardwareInformation();
            desktopApplications = requestHandler.getDesktopApplications();
            desktopApplicationInstances = requestHandler.getDesktopApplicationInstances();
            applicationServices = requestHandler.getApplicationServices();
            invalidUidsEncountered = requestHandler.containsInvalidUids();
            customUserFields = requestHandler.getCustomUserFields();
            hardwareType = requestHandler.getHardwareType();
            bootTime = requestHandler.getBootTime();
            serverRoles = requestHandler.getServerRoles();
            nfsFilesystems = requestHandler.getNfsFilesystems();
            defaultRoutes = requestHandler.getDefaultRoutes();
            dnsServers = requestHandler.getDnsServers();
            ntpServers = requestHandler.getNtpServers();
            ssids = requestHandler.getSsids();
            unsupportedStats = requestHandler.isUnsupportedStats();
        }
    }

    public Date getBiosDate() {
        return biosDate;
    }

    public Long getUptime() {
        return uptime;
    }

    public Date getBootTime() {
        return bootTime;
    }

    public Long getBootDelayMs() {
        return bootDelayMs;
    }

    public String getDriver() {
        return driver;
    }

    public String getHardwareInfo() {
        return hardwareInfo;
    }

    public int getHealthLevel() {
        return healthLevel;
    }

    public String getHealthReport() {
        return healthReport;
    }

    public String getHostname() {
        return hostname;
    }

    /**
     * Returns the field's own array, so changes a caller makes are seen by this object.
     */
    public InetAddress[][] getIps() {
        return ips;
    }

    public long getKeyTableVersion() {
        return keyTableVersion;
    }

    public OsInformation getOsInformation() {
        return osInformation;
    }

    public HardwareInformation getHardwareInformation() {
        return hardwareInformation;
    }

    public int getSid() {
        return sid;
    }

    public Collection<SummaryReport> getStatisticsReports() {
        return statisticsReports;
    }

    public String getVmInfo() {
        return vmInfo;
    }

    public String getHardwareType() {
        return hardwareType;
    }

    public Map<String, String> getCustomUserFields() {
        return customUserFields;
    }

    private void parseToken(String token) {

        // split drops trailing empty strings, so "SID=" gives one element and "A=b=c" gives three.
        // The length check ignores both, and unknown keys fall through every branch.
        String[] tokenValue = token.split(TOKEN_VALUE_SEPARATOR);
        if (tokenValue.length != 2) {
            return;
        }

        if (tokenValue[0].equalsIgnoreCase(SID_TOKEN)) {
            // A non-numeric value throws NumberFormatException out of the parse.
            sid = Integer.parseInt(tokenValue[1]);
        } else if (tokenValue[0].equalsIgnoreCase(DRIVER_TOKEN)) {
            driver = tokenValue[1];
        } else if (tokenValue[0].equalsIgnoreCase(OS_TOKEN)) {
            // A new OsInformation replaces any earlier one and holds the raw value as its details.
            osInformation = new OsInformation();
            osInformation.setDetails(tokenValue[1]);
        } else if (tokenValue[0].equalsIgnoreCase(HOSTNAME_TOKEN)) {
            // The name is lowercased first, so "Node.Local." ends as "node.local" once the
            // trailing dot is removed below.
            hostname = tokenValue[1] != null ? tokenValue[1].toLowerCase() : null;
            if (hostname != null && hostname.endsWith(".")) {
                // strip the trailing dot of a fully qualified name
                hostname = hostname.substring(0, hostname.length() - 1);
            }
        } else if (tokenValue[0].equalsIgnoreCase(IP_TOKEN)) {
            String[] ipStrs = tokenValue[1].split(IP_SEPARATOR);
            ips = new InetAddress[ipStrs.length][];
            for (int i = 0; i < ipStrs.length; i++) {
                try {
                    ips[i] = new InetAddress[]{InetAddress.getByName(ipStrs[i]), null};
                } catch (UnknownHostException e) {
                    // The loop goes on after the warning, so one bad entry does not stop the rest.
                    this.warn("Ignoring invalid IP: " + ipStrs[i]);
                }
            }
        }
    }

    public void setHealthLevel(int healthLevel) {
        this.healthLevel = healthLevel;
    }

    public void setKeyTableVersion(long keyTableVersion) {
        this.keyTableVersion = keyTableVersion;
    }

    public void setStatisticsReports(Collection<SummaryReport> statisticsReports) {
        this.statisticsReports = statisticsReports;
    }

    public void setVmInfo(String vmInfo) {
        this.vmInfo = vmInfo;
    }

    /**
     * Shows only some of the fields; reports, routes, server lists and application data are left
     * out.
     */
    @Override
    public String toString() {
        return "UpdateRequest: "
            + " sid = " + getSid()
            + ", driver = " + getDriver()
            + ", os = " + getOsInformation()
            + ", hostname = " + getHostname()
            + ", ips = " + (getIps() != null ? Arrays.asList(getIps()) : null)
            + ", keytable version " + getKeyTableVersion()
            + ", health level = " + getHealthLevel()
            + ", hardware info = " + getHardwareInfo()
            + ", vm info = " + getVmInfo()
            + ", hardware information = " + getHardwareInformation();
    }

    public Collection<InetAddress> getDefaultRoutes() {
        return defaultRoutes;
    }
}
