/*
 * Declares the parser that UpdateRequest delegates to: parseUpdateRequest takes in the raw
 * message, and the getters return what it produced. UpdateRequest calls parseUpdateRequest once
 * and then reads the getters in a finally block, even when parsing threw. Getters must therefore
 * answer after a failed or partial parse, and they may return null where UpdateRequest checks for
 * it.
 */
package com.bellator.identity.imanager.backend.server.registration.util;

import com.bellator.identity.common.data.ApplicationService;
import com.bellator.identity.common.data.DesktopApplication;
import com.bellator.identity.common.data.DesktopApplicationInstance;
import com.bellator.identity.common.data.HardwareInformation;
import com.bellator.identity.common.data.OsInformation;
import com.bellator.identity.common.data.stats.SummaryReport;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public interface UpdateRequestHandler {

    int getSid();

    String getDriverType();

    OsInformation getOsInformation();

    HardwareInformation getHardwareInformation();

    /**
     * Each array becomes one row of UpdateRequest's ips; null leaves that field unchanged.
     */
    Collection<InetAddress[]> getIpAddresses();

    String getHostname();

    long getKeyTableVersion();

    int getHealthLevel();

    Date getBootTime();

    String getHardwareInfo();

    String getVmInfo();

    String getHealthReportXml();

    Collection<SummaryReport> getStatisticsReports();

    Date getBiosDate();

    Long getUptime();

    Long getBootDelayMs();

    Collection<DesktopApplication> getDesktopApplications();

    Collection<DesktopApplicationInstance> getDesktopApplicationInstances();

    Collection<ApplicationService> getApplicationServices();

    boolean containsInvalidUids();

    Map<String, String> getCustomUserFields();

    String getHardwareType();

    Set<String> getServerRoles();

    Collection<String[]> getNfsFilesystems();

    /**
     * Runs before any getter is read and is called once per parse.
     */
    void parseUpdateRequest(String updateString) throws IOException;

    Collection<InetAddress> getDefaultRoutes();

    Collection<String> getDnsServers();

    Collection<String> getNtpServers();

    Collection<String> getSsids();

    boolean isUnsupportedStats();
}
