/*
 * Reads and edits three agent settings in a snmpd configuration file, each found by a regex whose
 * first group holds the value. Getters read the whole file through filesystemDao, take the first
 * matching value and trim it. Setters rewrite matching lines through
 * FileUtil.searchAndReplaceTextFile, write the file back to the same location, and then restart
 * the service when a service name and service strategy are set and the service is enabled.
 * filesystemDao and snmpdConfLocation must be injected before any getter or setter runs.
 */
package com.bellator.identity.common.backend.dao.impl.config;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.FileUtil;
import com.bellator.identity.common.backend.dao.FilesystemDao;
import com.bellator.identity.common.backend.dao.SystemCommandDao;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class NetSnmpSnmpConfigurationStrategy extends LoggingObject implements SnmpConfigurationStrategy {

    /**
     * All three patterns are anchored at both ends of a line. The community value is \w+, so for
     * "com2sec notConfigUser default public" the group is "public", and a value containing spaces
     * or punctuation will not match. Location allows word characters and spaces; contact also
     * allows <, >, @ and dots.
     */
    private static final Pattern COMMUNITY_PATTERN = Pattern.compile("^com2sec\\s+\\w+\\s+default\\s+(\\w+)$");
    private static final Pattern LOCATION_PATTERN = Pattern.compile("^syslocation\\s+([\\w\\s]+)$");
    private static final Pattern CONTACT_PATTERN = Pattern.compile("^syscontact\\s+([\\w\\s\\<\\>\\@\\.]+)$");

    private FilesystemDao filesystemDao;
    private ServiceConfigurationStrategy serviceConfigurationStrategy;
    private String serviceName;
    private String snmpdConfLocation;
    private SystemCommandDao systemCommandDao;

    // Public methods
    @Override
    public String getCommunityString() throws ConfigurationException {
        return ((String)getSnmpdConfigValue(COMMUNITY_PATTERN)).trim();
    }

    @Override
    public String getContactInformation() throws ConfigurationException {
        return ((String)getSnmpdConfigValue(CONTACT_PATTERN)).trim();
    }

    public FilesystemDao getFilesystemDao() {
        return filesystemDao;
    }

    @Override
    public String getLocation() throws ConfigurationException {
        return ((String)getSnmpdConfigValue(LOCATION_PATTERN)).trim();
    }

    public ServiceConfigurationStrategy getServiceConfigurationStrategy() {
        return serviceConfigurationStrategy;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getSnmpdConfLocation() {
        return snmpdConfLocation;
    }

    public SystemCommandDao getSystemCommandDao() {
        return systemCommandDao;
    }

    @Override
    public void setCommunityString(final String snmpCommunityString)
            throws ConfigurationException {
        setSnmpValue(COMMUNITY_PATTERN, snmpCommunityString);
    }

    @Override
    public void setContactInformation(final String snmpContactInformation)
            throws ConfigurationException {
        setSnmpValue(CONTACT_PATTERN, snmpContactInformation);
    }

    public void setFilesystemDao(final FilesystemDao filesystemDao) {
        this.filesystemDao = filesystemDao;
    }

    @Override
    public void setLocation(final String snmpLocation)
            throws ConfigurationException {
        setSnmpValue(LOCATION_PATTERN, snmpLocation);
    }

    public void setServiceConfigurationStrategy(final ServiceConfigurationStrategy serviceConfigurationStrategy) {
        this.serviceConfigurationStrategy = serviceConfigurationStrategy;
    }

    public void setServiceName(final String serviceName) {
        this.serviceName = serviceName;
    }

    public void setSnmpdConfLocation(final String snmpdConfLocation) {
        this.snmpdConfLocation = snmpdConfLocation;
    }

    public void setSystemCommandDao(final SystemCommandDao systemCommandDao) {
        this.systemCommandDao = systemCommandDao;
    }

    // Private methods
    private Object getSnmpdConfigValue(final Pattern pattern) throws ConfigurationException {
        Object value = null;
        try {
            // When no line matches, results is empty and get(0) throws IndexOutOfBoundsException,
            // which is not turned into a ConfigurationException; with several matches only the
            // first counts.
            final List results = FileUtil.searchTextFile(filesystemDao.read(snmpdConfLocation), pattern);
            value = results.get(0);
        } catch (final IOException e) {
            throw new ConfigurationException("Error reading SNMPD configuration file", e);
        }
        return value;
    }

    private void restartService() throws ConfigurationException {
        // The restart is silently skipped when serviceName or serviceConfigurationStrategy is
        // null, or when the service is reported disabled, so the new file takes effect only on a
        // later start.
        if ((serviceName != null) && (serviceConfigurationStrategy != null)
            && serviceConfigurationStrategy.isEnabled(serviceName)) {
            systemCommandDao.restartService(serviceName);
        }
    }

    private void setSnmpValue(final Pattern pattern, final String newValue)
            throws ConfigurationException {
        // The replacement is a single map from group 1, the group each pattern captures, to the
        // new value.
        final List<Map<Integer, String>> newValues = new ArrayList<Map<Integer, String>>(1);
        final Map<Integer, String> newValueMap = new HashMap<Integer, String>(1);
        newValueMap.put(1, newValue);
        newValues.add(newValueMap);
        try {
            filesystemDao.write(snmpdConfLocation,
                FileUtil.searchAndReplaceTextFile(filesystemDao.read(snmpdConfLocation),
                    pattern, newValues));
            // The restart runs only after the write returns; an IOException from the read or the
            // write skips it and surfaces as ConfigurationException.
            restartService();
        } catch (final IOException e) {
            throw new ConfigurationException("Error making SNMP configuration file change");
        }
    }
}
