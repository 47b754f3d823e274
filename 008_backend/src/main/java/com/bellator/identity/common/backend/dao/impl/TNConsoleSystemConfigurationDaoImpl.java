package com.bellator.identity.common.backend.dao.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.ConfigurationFile;
import com.bellator.common.util.FileUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.backend.dao.FilesystemDao;
import com.bellator.identity.common.backend.dao.SystemCommandDao;
import com.bellator.identity.common.backend.dao.SystemConfigurationDao;
import com.bellator.identity.common.backend.util.FileDeleter;
import com.bellator.identity.common.data.ApplianceConfiguration;
import com.bellator.identity.common.data.ApplianceInformation;
import com.bellator.identity.common.data.AppliancePasswords;
import com.bellator.identity.common.data.BridgeConfiguration;
import com.bellator.identity.common.data.DataObjectFactory;
import com.bellator.identity.common.data.DefaultApplianceConfiguration;
import com.bellator.identity.common.data.DefaultApplianceInformation;
import com.bellator.identity.common.data.Interface;
import com.bellator.identity.common.data.annotations.ConsoleCommand;
import com.bellator.identity.common.data.annotations.ConsoleVariable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringBufferInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;

public class TNConsoleSystemConfigurationDaoImpl implements SystemConfigurationDao {

    private static final String TNTDB_API_CLIENT_IPS_KEY = "API_CLIENT_IPS";
    private static final String TNTDB_API_AUTH_CLIENT_WL_KEY = "AUTH_API_WL";
    private static final String TNTDB_API_AUTH_CLIENT_BL_KEY = "AUTH_API_BL";
    private static final String TNTDB_AUTH_API_CLIENT_WL_IPS_KEY = "AUTH_API_WL";
    private static final String TNTDB_AUTH_API_CLIENT_BL_IPS_KEY = "AUTH_API_BL";
    private static final String TNTDB_APPTYPE_KEY = "APPTYPE";
    private static final String TNTDB_DB_IP_KEY = "PGHOST";
    private static final String FSACTIVE = "FSACTIVE";

    private DataObjectFactory dataObjectFactory = null;
    private SystemCommandDao systemCommandDao = null;
    private FilesystemDao fileSystemDao = null;
    private FileDeleter fileDeleter = null;
    private SystemConfigurationDao defaultSystemConfigurationDao;
    private static final String TEMP_CONFIG_FILE_PREFIX = "mgrconfigfile";
    private static final String TEMP_CONFIG_FILE_SUFFIX = "";

    private static final String TYPE_IMANAGER = "center";
    private static final String TYPE_IGATEWAY = "station";

    private LoggingObject log = LoggingObject.createLog(getClass());

    private long lastConfigurationTime;
    private String tntDbConfigFile;
    private String mgrConfigStatFile;
    private ConfigurationFile tntDbConfig;
    private long tntDbConfigModifiedTimeMs;

    private String updateStatusFilename;
    private String hardwareIdCommand;
    private String epochBuildDateCommand;
    private String appVersion;

    private LoadingCache<Boolean, ApplianceConfiguration> appConfigCache;
    private LoadingCache<Boolean, ApplianceInformation> appInfoCache;

    public void init() {
        appConfigCache = CacheBuilder.newBuilder()
                .build(new CacheLoader<Boolean, ApplianceConfiguration>() {
                    @Override
                    public ApplianceConfiguration load(Boolean key) throws Exception {
                        ApplianceConfiguration currentApplianceConfig = null;
                        if (log.isDebugEnabled()) {
                            log.debug("Reloading saved configuration");
                        }

                        // Indicate the last time the configuration was retrieved
                        File statFile = new File(getMgrConfigStatFile());
                        Map<String, String> consoleValues = readSavedConsoleValues();
                        currentApplianceConfig = getConfiguration(consoleValues);
                        if (statFile.exists()) {
                            lastConfigurationTime = statFile.lastModified();
                        }
                        return currentApplianceConfig;
                    }
                });
        appInfoCache = CacheBuilder.newBuilder().expireAfterAccess(60, TimeUnit.SECONDS)
                .build(new CacheLoader<Boolean, ApplianceInformation>() {
                    @Override
                    public ApplianceInformation load(Boolean key) throws Exception {
                        if (appVersion == null) {
                            Map<String, String> consoleValues = readSavedConsoleValues();
                            appVersion = consoleValues.get("SETVERSION");
                        }
                        ApplianceInformation applianceInformation = dataObjectFactory
                                .createApplianceInformation(
                                        appVersion);
                        try {
                            ((DefaultApplianceInformation) applianceInformation)
                                    .setUpdatesAvailable(checkUpdatesAvailable());
                            ((DefaultApplianceInformation) applianceInformation)
                                    .setPolicyAvailable(checkPolicyAvailable());
                            return applianceInformation;
                        } catch (IOException ex) {
                            throw new DataAccessResourceFailureException("Failed to get update status", ex);
                        }
                    }
                });
    }

    public String getEpochBuildDateCommand() {
        return epochBuildDateCommand;
    }

    public void setEpochBuildDateCommand(String epochBuildDateCommand) {
        this.epochBuildDateCommand = epochBuildDateCommand;
    }

    public String getHardwareIdCommand() {
        return hardwareIdCommand;
    }

    public void setHardwareIdCommand(String hardwareIdCommand) {
        this.hardwareIdCommand = hardwareIdCommand;
    }

    public String getMgrConfigStatFile() {
        return mgrConfigStatFile;
    }

    public void setMgrConfigStatFile(String mgrConfigStatFile) {
        this.mgrConfigStatFile = mgrConfigStatFile;
    }

    public String getUpdateStatusFilename() {
        return updateStatusFilename;
    }

    public void setUpdateStatusFilename(String updateStatusFilename) {
        this.updateStatusFilename = updateStatusFilename;
    }

    @Override
    public void setApplianceConfiguration(ApplianceConfiguration applianceConfiguration) {
        String writeCommands = new String();

        // Extract the main appliance configuration
        writeCommands += extractConfigurationData(DefaultApplianceConfiguration.class.getMethods(),
                applianceConfiguration);

        // Extract the bridge configuration information
        writeCommands += extractConfigurationData(BridgeConfiguration.class.getMethods(),
                applianceConfiguration.getBridgeConfiguration());

        // Add commands to write the config and quit
        writeCommands += "write\n";
        writeCommands += "quit\n";

        // Write out the values to the appliance
        try {
            setConfigurationValue(TNTDB_API_CLIENT_IPS_KEY,
                    (applianceConfiguration.getApiClientAddresses() != null ? applianceConfiguration
                    .getApiClientAddresses() : ""));
            setConfigurationValue(TNTDB_API_AUTH_CLIENT_WL_KEY,
                    (applianceConfiguration.getAuthApiClientWhitelistAddresses() != null ? applianceConfiguration
                    .getAuthApiClientWhitelistAddresses() : ""));
            setConfigurationValue(TNTDB_API_AUTH_CLIENT_BL_KEY,
                    (applianceConfiguration.getAuthApiClientBlacklistAddresses() != null ? applianceConfiguration
                    .getAuthApiClientBlacklistAddresses() : ""));

            writeConsoleValues(writeCommands);
        } catch (IOException ex) {
            throw new DataAccessResourceFailureException("Failed to update TNT DB", ex);
        }
    }

    @Override
    public synchronized ApplianceConfiguration getApplianceConfiguration() {
        File statFile = new File(getMgrConfigStatFile());
        if (statFile.exists() && statFile.lastModified() > lastConfigurationTime) {
            appConfigCache.invalidateAll();
        }
        ApplianceConfiguration appConfig = null;
        try {
            appConfig = appConfigCache.get(Boolean.TRUE);
        } catch (ExecutionException e) {
            throw new RuntimeException("Failed to get appliance configuration", e);
        }
        return appConfig;
    }

    @Override
    public ApplianceConfiguration getRunningApplianceConfiguration() {
        Map<String, String> consoleValues = readRunningConsoleValues();
        return getConfiguration(consoleValues);
    }

    public ApplianceConfiguration getConfiguration(Map<String, String> consoleValues) {
        ApplianceConfiguration applianceConfiguration = dataObjectFactory.createApplianceConfiguration();
        Method[] configurationMethods = DefaultApplianceConfiguration.class.getMethods();
        insertConfigurationData(configurationMethods, applianceConfiguration, consoleValues);
        insertConfigurationData(BridgeConfiguration.class.getMethods(),
                applianceConfiguration.getBridgeConfiguration(), consoleValues);
        // Get any values from the appliance that are not stored in flat text file
        applianceConfiguration.setNtpSupported(isNtpSupported());
        applianceConfiguration.setMentokTabName(getMentokTabName());
        ((DefaultApplianceConfiguration) applianceConfiguration)
                .setLoginBannerTextEnabled(isLoginBannerTextEnabled());
        ((DefaultApplianceConfiguration) applianceConfiguration).setDisplayEula(isDisplayEula());
        ((DefaultApplianceConfiguration) applianceConfiguration).setHardwareId(getHardwareId());
        ((DefaultApplianceConfiguration) applianceConfiguration).setCidCollector(isCidCollector());
        ((DefaultApplianceConfiguration) applianceConfiguration)
                .setNetworkCollector(isNetworkCollector());

        if (applianceConfiguration.isLoginBannerTextEnabled()) {
            ((DefaultApplianceConfiguration) applianceConfiguration)
                    .setLoginBannerText(getLoginBannerText());
        }
        try {
            applianceConfiguration.setDatabaseIpAddress(InetAddress
                    .getByName(getConfigurationValue(TNTDB_DB_IP_KEY)));
        } catch (UnknownHostException e) {
            throw new DataAccessResourceFailureException("Invalid database name/address", e);
        }
        applianceConfiguration.setApiClientAddresses(getConfigurationValue(TNTDB_API_CLIENT_IPS_KEY));
        applianceConfiguration
                .setAuthApiClientWhitelistAddresses(getConfigurationValue(TNTDB_API_AUTH_CLIENT_WL_KEY));
        applianceConfiguration
                .setAuthApiClientBlacklistAddresses(getConfigurationValue(TNTDB_API_AUTH_CLIENT_BL_KEY));
        applianceConfiguration.setManager(Objects
                .equals(getConfigurationValue(TNTDB_APPTYPE_KEY), "imanager"));
        applianceConfiguration.setFullStoryActive(isFullStoryActive());
        applianceConfiguration.setMetered(isMetered());
        applianceConfiguration.setPlatform(getConfigurationValue("PLATFORM"));
        applianceConfiguration.setSoftwareUpdateSite(getConfigurationValue("SOFTWARE_UPDATE_SITE"));

        String hubIp = getConfigurationValue("HUB_IP");
        if (StringUtils.isNotEmpty(hubIp)) {
            try {
                applianceConfiguration.setHubIpAddress(InetAddress.getByName(getConfigurationValue("HUB_IP")));
            } catch (UnknownHostException e) {
                throw new DataAccessResourceFailureException("Invalid hub name/address", e);
            }
        }
        return applianceConfiguration;
    }

    private synchronized boolean checkPolicyAvailable() throws IOException {
        StringBuffer output = new StringBuffer();
        getSystemCommandDao().executeCommand("rpm -q tnt-policy", output, null, true);
        if (log.isDebugEnabled()) {
            log.debug("Result of policy check: " + output);
        }
        return (output.toString().toLowerCase().indexOf("not installed") == -1);
    }

    private boolean checkUpdatesAvailable() throws IOException {
        boolean updatesAvailable = false;
        if (StringUtils.isNotEmpty(getUpdateStatusFilename())) {
            File statusFile = new File(getUpdateStatusFilename());
            if (statusFile.exists() && statusFile.canRead() && statusFile.isFile()) {
                String status = org.apache.commons.io.FileUtils.readFileToString(statusFile);
                if (log.isTraceEnabled()) {
                    log.trace("Update status string: " + status);
                }
                if (status != null && status.length() > 0) {
                    try {
                        // Strip any non-numeric characters, then determine if we have updates
                        updatesAvailable = (Integer.parseInt(status.trim().replaceAll("\\D", "")) > 0);
                    } catch (NumberFormatException nfe) {
                        log.trace("Ignoring invalid version string: {}", status);
                    }
                } else {
                    log.trace("Ignoring invalid version string: {}", status);
                }
            } else {
                log.warn("Unable to check for updates, status file " + getUpdateStatusFilename() + " could not be read");
            }
        } else {
            log.warn("Unable to check for updates, no status filename available");
        }

        if (log.isDebugEnabled()) {
            log.debug("Update status: " + updatesAvailable);
        }
        return updatesAvailable;
    }

    @Override
    public ApplianceInformation getApplianceInformation() throws DataAccessException {
        try {
            ApplianceInformation applInfo = (ApplianceInformation) this.appInfoCache
                    .get(Boolean.TRUE);
            return applInfo;
        } catch (ExecutionException e) {
            throw new DataAccessResourceFailureException("Failed to retrieve appliance information", e);
        }
    }

    @Override
    public void setAppliancePasswords(AppliancePasswords appliancePasswords) {
        String writeCommands = "";

        // Set the root password if it is passed in
        if (appliancePasswords.getRootPassword() != null
                && !appliancePasswords.getRootPassword().equals("")) {
            writeCommands = "set password root " + appliancePasswords.getRootPassword() + "\n";
        }

        // Set the friend password if it is passed in
        if (appliancePasswords.getFriendPassword() != null
                && !appliancePasswords.getFriendPassword().equals("")) {
            writeCommands += "set password friend " + appliancePasswords.getFriendPassword() + "\n";
        }

        // Set the admin password if it is passed in
        if (appliancePasswords.getTnconsolePassword() != null
                && !appliancePasswords.getTnconsolePassword().equals("")) {
            writeCommands += "set password tnconsole " + appliancePasswords.getTnconsolePassword() + "\n";
        }

        if (!writeCommands.equals("")) {
            // Add a write command and quit
            writeCommands += "write\n";
            writeCommands += "quit\n";

            // Persist the values
            this.writeConsoleValues(writeCommands);
        }
    }

    private String extractConfigurationData(Method[] configurationMethods, Object configurationObject) {
        String writeCommands = new String();
        boolean isCloud = (configurationObject instanceof ApplianceConfiguration)
                && ((ApplianceConfiguration) configurationObject).isCloud();
        for (Method configurationMethod : configurationMethods) {

            // Find the console command annotation
            ConsoleCommand consoleCommandAnnotation = configurationMethod
                    .getAnnotation(ConsoleCommand.class);

            // Continue on if an annotation could not be found
            if (consoleCommandAnnotation == null) {
                continue;
            }
            if (isCloud && consoleCommandAnnotation.ignoreOnCloud()) {
                continue;
            }

            // Get the variable to write
            String command = consoleCommandAnnotation.writeCommand();

            // Find the outgoing value for the variable
            Object curValue = null;
            try {
                curValue = configurationMethod.invoke(configurationObject, (Object[]) null);
            } catch (IllegalArgumentException e) {
                log.error("Error occured during reading of configuration data", e);
            } catch (IllegalAccessException e) {
                log.error("Error occured during reading of configuration data", e);
            } catch (InvocationTargetException e) {
                log.error("Error occured during reading of configuration data", e);
            }

            // Convert the type from the annotation value to a string
            String consoleValue = convertValueFromType(consoleCommandAnnotation.type(), curValue);

            // Build the command string
            if (consoleValue != null && !consoleValue.equals("")) {
                writeCommands += command + " " + consoleValue + "\n";
            }
        }

        // Return the generated write commands
        return writeCommands;
    }

    private void insertConfigurationData(Method[] configurationMethods, Object configurationObject,
            Map<String, String> consoleValues) {
        if (log.isDebugEnabled()) {
            log.debug("Inserting configuration data.  Methods = " + Arrays.asList(configurationMethods)
                    + ", object " + "type: " + configurationObject.getClass() + ", console values: "
                    + consoleValues);
        }

        boolean isCloud = configurationObject instanceof ApplianceConfiguration
                && ((ApplianceConfiguration) configurationObject).isCloud();

        for (Method configurationMethod : configurationMethods) {
            // Find the console read annotation
            ConsoleVariable consoleReadAnnotation = configurationMethod.getAnnotation(ConsoleVariable.class);

            if (consoleReadAnnotation != null) {
                // Determine the variable to read
                String curVariable = consoleReadAnnotation.variableName();

                // Lookup the variable value
                String consoleVariableValue = consoleValues.get(curVariable);

                // Convert the value to the bean type
                Object curValue = convertValueToType(consoleReadAnnotation.type(), consoleVariableValue);

                if (log.isTraceEnabled()) {
                    log.trace("Config method: " + configurationMethod + ", variable: " + curVariable
                            + ", variable value: "
                            + consoleVariableValue + ", converted value: " + curValue);
                }

                // Invoke the configuration methods to set the value
                try {
                    configurationMethod.invoke(configurationObject, curValue);
                } catch (IllegalArgumentException e) {
                    log.error("Error occured during writing of configuration data", e);
                } catch (IllegalAccessException e) {
                    log.error("Error occured during writing of configuration data", e);
                } catch (InvocationTargetException e) {
                    log.error("Error occured during writing of configuration data", e);
                }
            }
        }
    }

    private Object convertValueToType(String typeToConvertTo, String value) {
        // Convert based on the read type
        if (typeToConvertTo.equals("boolean")) {
            if (value != null && value.equals("on")) {
                return true;
            } else {
                return false;
            }
        } else if (typeToConvertTo.equals("string")) {
            return value;
        } else if (typeToConvertTo.equals("epoch")) {
            if (StringUtils.isNotEmpty(value)) {
                return new Date(Long.parseLong(value) * 1000);
            } else {
                return null;
            }
        } else if (typeToConvertTo.equals("manager-boolean")) {
            if (value.equals(TYPE_IMANAGER)) {
                return true;
            } else {
                return false;
            }
        } else if (typeToConvertTo.equals("int")) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return 0;
            }
        } else if (value != null && typeToConvertTo.equals("link-status")) {
            return value;
        }

        // Return a null if there were no matches
        return null;
    }

    private String convertValueFromType(String typeToConvertFrom, Object value) {
        // Convert based on the read type
        if (typeToConvertFrom.equals("boolean")) {
            if (value != null && value.equals(true)) {
                return "on";
            } else {
                return "off";
            }
        } else if (typeToConvertFrom.equals("string")) {
            return (String) value;
        } else if (typeToConvertFrom.equals("manager-boolean")) {
            if (value != null && value.equals(true)) {
                return TYPE_IMANAGER;
            } else {
                return TYPE_IGATEWAY;
            }
        } else if (value != null && typeToConvertFrom.equals("int")) {
            return ((Integer) value).toString();
        } else if (value != null && typeToConvertFrom.equals("link-status")) {
            if (value.equals("no link")) {
                return null;
            } else {
                return (String) value;
            }
        }

        return null;
    }

    private Map<String, String> readSavedConsoleValues() {
        // Issue the command to read the console information
        String cmds[] = {"/opt/tnt/bin/mgrconfig", "-e \"show config raw\""};

        return readConsoleValues(cmds);
    }

    private Map<String, String> readRunningConsoleValues() {
        // Issue the command to read the console information
        String cmds[] = {"/opt/tnt/bin/mgrconfig", "-e \"show raw\""};

        return readConsoleValues(cmds);
    }

    private HashMap<String, String> readConsoleValues(String cmds[]) {
        // Create a hash map to hold all of the console values
        HashMap<String, String> consoleValues = new HashMap<String, String>();

        StringBuffer out = new StringBuffer();
        this.executeCommand(out, cmds);
        String values = out.toString();
        // Split the console values by newline
        String lines[] = values.split("\n");

        String curValue = null;
        for (String line : lines) {
            // Split each line by the equals sign
            String[] keyValue = line.split("=");

            // Set a key/value pair
            if (keyValue.length > 1) {
                curValue = keyValue[1];
            } else {
                curValue = "";
            }

            if (log.isTraceEnabled()) {
                log.trace("Read console key " + keyValue[0] + ", value "
                        + (keyValue.length > 1 ? keyValue[1] : ""));
            }

            consoleValues.put(keyValue[0], curValue);
        }

        // Return the map of values
        return consoleValues;
    }

    /**
     * Write all of the console commands in the buffer to a temporary file. Then
     * run the commands in the temporary file.
     *
     * @param commandLines newline separated console commands to run
     */
    private void writeConsoleValues(String commandLines) {
        // The command lines may contain passwords, so only note that they are being applied
        log.info("Applying console configuration commands");

        // Create a temporary file to hold the data
        File tempFile = fileSystemDao.createTempFile(TEMP_CONFIG_FILE_PREFIX, TEMP_CONFIG_FILE_SUFFIX);

        // Write out the commands to the file
        fileSystemDao.write(tempFile.getAbsolutePath(), new StringBufferInputStream(commandLines));

        // Run the commands in the temporary file
        String cmds[] = {"/opt/tnt/bin/mgrconfig", "-f " + tempFile.getAbsolutePath()};

        this.executeCommand(null, cmds);

        getFileDeleter().addFile(tempFile);
    }

    private void executeCommand(StringBuffer out, String[] cmds) {
        try {
            int rv = 0;
            if (log.isTraceEnabled()) {
                log.trace("Running: " + StringUtils.join(cmds, " "));
            }

            rv = systemCommandDao.executeCommand(cmds, out, (StringBuffer) null, true);

            if (log.isTraceEnabled()) {
                log.trace("Output is {}", out);
            }

            if (rv != 0) {
                String cmdOutput = "";
                for (String cmd : cmds) {
                    cmdOutput += " " + cmd;
                }

                throw new IOException("Failed executing command, rv: " + rv + ", output: " + cmdOutput);
            }
        } catch (Exception e) {
            throw new RuntimeException("Error running command", e);
        }
    }

    /**
     * Disable the service with the given name
     *
     * @param serviceName name of service to disable
     * @throws DataAccessException thrown on a data access exception
     */
    @Override
    public void disableService(String serviceName) throws DataAccessException {
        defaultSystemConfigurationDao.disableService(serviceName);
    }

    /**
     * Enable the service with the given name
     *
     * @param serviceName name of service to enable
     * @throws DataAccessException thrown on a data access exception
     */
    @Override
    public void enableService(String serviceName) throws DataAccessException {
        defaultSystemConfigurationDao.enableService(serviceName);
    }

    /**
     * Return the bridge configuration information from the system being
     * configured.
     *
     * @return current configuration given to the bridge on the system
     * @throws DataAccessException thrown on a data access exception
     */
    @Override
    public BridgeConfiguration getBridgeConfiguration() throws DataAccessException {
        return defaultSystemConfigurationDao.getBridgeConfiguration();
    }

    /**
     * Return the ordered list of DNS servers
     *
     * @return ordered list of DNS servers
     * @throws DataAccessException thrown on a data access exception
     */
    @Override
    public List<InetAddress> getDnsServers() throws DataAccessException {
        return defaultSystemConfigurationDao.getDnsServers();
    }

    /**
     * Get the configuration for the interface given by the interface
     * hardware-name
     *
     * @param hwName name of interface to retrieve configuration for
     * @param current method to get the configuration information
     * @return interface configuration data object
     * @throws DataAccessException thrown on a data access exception
     */
    @Override
    public Interface getInterfaceConfiguration(String hwName, boolean current) throws DataAccessException {
        return defaultSystemConfigurationDao.getInterfaceConfiguration(hwName, current);
    }

    /**
     * Get the address for the manager that this console is connected to.
     *
     * @return the address for the manager
     * @throws DataAccessException thrown for a data access error
     */
    @Override
    public String getManagerAddress() throws DataAccessException {
        if (log.isTraceEnabled()) {
            log.trace("Getting manager address");
        }

        ApplianceConfiguration applianceConfig = getApplianceConfiguration();
        String mgrAddress = null;

        InetAddress hubIp = applianceConfig.getHubIpAddress();
        if (hubIp != null) {
            if (log.isTraceEnabled()) {
                log.trace("Hub IP is: " + hubIp);
            }
            mgrAddress = hubIp.getHostAddress();
        }

        if (mgrAddress == null) {
            String softwareUpdateSite = applianceConfig.getSoftwareUpdateSite();
            if (log.isTraceEnabled()) {
                log.trace("Software update site is: " + softwareUpdateSite);
            }
            if (StringUtils.isNotEmpty(softwareUpdateSite)) {
                try {
                    URL url = new URL(softwareUpdateSite);
                    mgrAddress = url.getHost();
                } catch (MalformedURLException e) {
                    log.warn("Faled to parse software update URL: " + softwareUpdateSite, e);
                }
            }
        }

        if (mgrAddress == null) {
            if (log.isTraceEnabled()) {
                log.trace("Software update not found, reading console manager address");
            }
            Map<String, String> consoleValues = readSavedConsoleValues();
            mgrAddress = consoleValues.get("SETIMANAGER");
        }

        if (log.isTraceEnabled()) {
            log.trace("Manager address is: " + mgrAddress);
        }
        return mgrAddress;
    }

    /**
     * Return the ordered list of NTP servers.
     *
     * @return ordered list of NTP servers
     * @throws DataAccessException thrown on a data access exception
     */
    @Override
    public List<InetAddress> getNtpServers() throws DataAccessException {
        return defaultSystemConfigurationDao.getNtpServers();
    }

    /**
     * Return the SNMP community string.
     *
     * @return community string
     * @throws DataAccessException thrown on a data access exception
     */
    @Override
    public String getSnmpCommunityString() throws DataAccessException {
        return defaultSystemConfigurationDao.getSnmpCommunityString();
    }

    /**
     * Return the SNMP contact information.
     *
     * @return contact information
     * @throws DataAccessException thrown on a data access exception
     */
    @Override
    public String getSnmpContactInformation() throws DataAccessException {
        return defaultSystemConfigurationDao.getSnmpContactInformation();
    }

    /**
     * Return the SNMP location.
     *
     * @return SNMP location
     * @throws DataAccessException thrown on a data access exception
     */
    @Override
    public String getSnmpLocation() throws DataAccessException {
        return defaultSystemConfigurationDao.getSnmpLocation();
    }

    /**
     * Returns the system identity as an integer
     *
     * @return system identity
     * @throws DataAccessException thrown on a data access exception
     */
    @Override
    public int getSystemIdentity() throws DataAccessException {
        return defaultSystemConfigurationDao.getSystemIdentity();
    }

    /**
     * Return the current system time of the appliance
     *
     * @return the current time
     * @throws DataAccessException if there is an error while access the system
     */
    @Override
    public Date getSystemTime() throws DataAccessException {
        return defaultSystemConfigurationDao.getSystemTime();
    }

    /**
     * Return the current version of the software on the system being configured
     *
     * @return the current system version
     * @throws DataAccessException thrown on a data access exception
     */
    @Override
    public String getVersion() throws DataAccessException {
        return defaultSystemConfigurationDao.getVersion();
    }

    /**
     * Return a status if this application is being configured to be a
     * manager.
     *
     * @return whether this is configured to be a manager
     * @throws DataAccessException thrown on a data access exception
     */
    @Override
    public boolean isManager() throws DataAccessException {
        return defaultSystemConfigurationDao.isManager();
    }

    /**
     * Return whether replay protection is enabled or not
     *
     * @return whether replay protection is enabled or not
     * @throws DataAccessException thrown on a data access exception
     */
    @Override
    public boolean isReplayProtectionEnabled() throws DataAccessException {
        return defaultSystemConfigurationDao.isReplayProtectionEnabled();
    }

    /**
     * Return whether the specified service is enabled or not
     *
     * @param serviceName name of the service to check
     * @return whether the specified service is enabled or not
     * @throws DataAccessException thrown on a data access exception
     */
    @Override
    public boolean isServiceEnabled(String serviceName) throws DataAccessException {
        return defaultSystemConfigurationDao.isServiceEnabled(serviceName);
    }

    /**
     * Set the bridge configuration information on the system being configured.
     *
     * @param bridgeConfiguration data object holding the bridge configuration
     * information for the system
     * @throws DataAccessException thrown on a data access exception
     */
    @Override
    public void setBridgeConfiguration(BridgeConfiguration bridgeConfiguration) throws DataAccessException {
        defaultSystemConfigurationDao.setBridgeConfiguration(bridgeConfiguration);
    }

    /**
     * Set the ordered list of DNS servers
     *
     * @param dnsServers ordered list of DNS servers
     * @throws DataAccessException thrown on a data access exception
     */
    @Override
    public void setDnsServers(List<InetAddress> dnsServers) throws DataAccessException {
        defaultSystemConfigurationDao.setDnsServers(dnsServers);
    }

    /**
     * Set the interface configuration data given the interface configuration
     * data object
     *
     * @param iface interface configuration data object
     * @throws DataAccessException thrown on a data access exception
     */
    @Override
    public void setInterfaceConfiguration(Interface iface) throws DataAccessException {
        defaultSystemConfigurationDao.setInterfaceConfiguration(iface);
    }

    /**
     * Set the IP address for the manager.
     *
     * @param address the IP address for the manager
     * @throws DataAccessException thrown for a data access error
     */
    @Override
    public void setManagerAddress(String address) throws DataAccessException {
        defaultSystemConfigurationDao.setManagerAddress(address);
    }

    /**
     * Set the ordered list of NTP servers
     *
     * @param ntpServers ordered list of NTP servers
     * @throws DataAccessException thrown on a data access exception
     */
    @Override
    public void setNtpServers(List<InetAddress> ntpServers) throws DataAccessException {
        defaultSystemConfigurationDao.setNtpServers(ntpServers);
    }

    /**
     * Set whether replay protection is enabled or not
     *
     * @param replayProtectionEnabled set the flag if replay protection is
     * enabled or not
     * @throws DataAccessException thrown on a data access exception
     */
    @Override
    public void setReplayProtectionEnabled(boolean replayProtectionEnabled) throws DataAccessException {
        defaultSystemConfigurationDao.setReplayProtectionEnabled(replayProtectionEnabled);
    }

    /**
     * Set the SNMP community string.
     *
     * @param snmpCommunityString SNMP community string
     * @throws DataAccessException thrown on a data access exception
     */
    @Override
    public void setSnmpCommunityString(String snmpCommunityString) throws DataAccessException {
        defaultSystemConfigurationDao.setSnmpCommunityString(snmpCommunityString);
    }

    /**
     * Set the SNMP contact information.
     *
     * @param snmpContactInformation the new SNMP contact information
     * @throws DataAccessException thrown on a data access exception
     */
    @Override
    public void setSnmpContactInformation(String snmpContactInformation) throws DataAccessException {
        defaultSystemConfigurationDao.setSnmpContactInformation(snmpContactInformation);
    }

    /**
     * Set the SNMP location.
     *
     * @param snmpLocation the new SNMP location
     * @throws DataAccessException thrown on a data access exception
     */
    @Override
    public void setSnmpLocation(String snmpLocation) throws DataAccessException {
        defaultSystemConfigurationDao.setSnmpLocation(snmpLocation);
    }

    /**
     * Set the system time of the appliance
     *
     * @param systemTime the new system time of the appliance
     * @throws DataAccessException thrown on a data access exception
     */
    @Override
    public void setSystemTime(Date systemTime) throws DataAccessException {
        defaultSystemConfigurationDao.setSystemTime(systemTime);
    }

    // Getters and setters
    public DataObjectFactory getDataObjectFactory() {
        return dataObjectFactory;
    }

    public void setDataObjectFactory(DataObjectFactory dataObjectFactory) {
        this.dataObjectFactory = dataObjectFactory;
    }

    public SystemCommandDao getSystemCommandDao() {
        return systemCommandDao;
    }

    public void setSystemCommandDao(SystemCommandDao systemCommandDao) {
        this.systemCommandDao = systemCommandDao;
    }

    public FilesystemDao getFileSystemDao() {
        return fileSystemDao;
    }

    public void setFileSystemDao(FilesystemDao fileSystemDao) {
        this.fileSystemDao = fileSystemDao;
    }

    public SystemConfigurationDao getDefaultSystemConfigurationDao() {
        return defaultSystemConfigurationDao;
    }

    public void setDefaultSystemConfigurationDao(SystemConfigurationDao defaultSystemConfigurationDao) {
        this.defaultSystemConfigurationDao = defaultSystemConfigurationDao;
    }

    @Override
    public boolean isManagerAddressValid(String address) throws DataAccessException {
        return this.getDefaultSystemConfigurationDao().isManagerAddressValid(address);
    }

    public FileDeleter getFileDeleter() {
        return fileDeleter;
    }

    public void setFileDeleter(FileDeleter fileDeleter) {
        this.fileDeleter = fileDeleter;
    }

    @Override
    public String getTimeZone() throws DataAccessException {
        //
        // Get the timezone from tntdb.conf
        //
        ConfigurationFile cf = getTntDbConfig();
        return (cf != null && (cf.getConfigurationValue("TZ") != null)) ? cf.getConfigurationValue("TZ")
                : readSavedConsoleValues().get(("SYSTEMTZ"));

    }

    @Override
    public void setTimeZone(String timezone) throws DataAccessException {
        defaultSystemConfigurationDao.setTimeZone(timezone);
    }

    private synchronized ConfigurationFile getTntDbConfig() {
        ConfigurationFile configFile = null;
        try {
            if (getTntDbConfigFile() != null) {
                File confFile = new File(getTntDbConfigFile());
                if (tntDbConfig == null || confFile.lastModified() > tntDbConfigModifiedTimeMs) {
                    configFile = new ConfigurationFile(confFile);
                    tntDbConfigModifiedTimeMs = confFile.lastModified();
                } else {
                    configFile = tntDbConfig;
                }
            }
        } catch (IOException ex) {
            log.error("Error opening configuration file", ex);
        }
        return configFile;
    }

    public String getTntDbConfigFile() {
        return tntDbConfigFile;
    }

    public void setTntDbConfigFile(String tntDbConfigFile) {
        this.tntDbConfigFile = tntDbConfigFile;
    }

    private String getConfigurationValue(String key) {

        ConfigurationFile cf = getTntDbConfig();
        String value = cf != null && cf.getConfigurationValue(key) != null ? cf
                .getConfigurationValue(key) : readSavedConsoleValues().get(key);
        return value;
    }

    private void setConfigurationValue(String key, String value) throws IOException {
        // First get the current configuration
        ConfigurationFile cf = getTntDbConfig();

        // Set the value
        cf.setConfigurationValue(key, value);

        // Get group from the current snapshot file
        File tntDbFile = new File(getTntDbConfigFile());
        PosixFileAttributes attrs = Files.readAttributes(tntDbFile.toPath(), PosixFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS);
        GroupPrincipal group = attrs.group();

        // Create a new temporary file
        File tmpFile = null;
        try {
            tmpFile = File.createTempFile(getTntDbConfigFile(), null);

            // Write the output to the new file
            BufferedOutputStream bos = null;
            try {
                bos = new BufferedOutputStream(new FileOutputStream(tmpFile));
                cf.write(bos);
            } finally {
                if (bos != null) {
                    bos.flush();
                    bos.close();
                }
            }

            // If a non-empty file was created, copy it over the configuration file
            File tntDbSave = null;
            try {
                if (tmpFile.length() <= 0) {
                    throw new IOException("Failed to update TNTDB.  Resulting file is empty");
                }

                // Save a copy of the original file
                //
                tntDbSave = File.createTempFile(getTntDbConfigFile(), null);
                FileUtils.copyFile(tntDbFile, tntDbSave);

                // Copy the updated temporary file over the original
                //
                FileUtils.copyFile(tmpFile, tntDbFile);

                // Set the proper group
                PosixFileAttributeView view = Files.getFileAttributeView(tntDbFile.toPath(),
                        PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
                view.setGroup(group);
            } catch (IOException ex) {
                // There was a problem, check to see if we need to attempt an
                // emergency recovery
                if (tntDbSave != null && tntDbSave.isFile() && tntDbSave.length() > 0) {
                    try {
                        FileUtils.copyFile(tntDbSave, tntDbFile);
                    } catch (IOException ex2) {
                        log.error("Failed to restore tntdb.conf", ex2);
                    }
                }

                // Rethrow the original exception
                throw ex;
            } finally {
                if (tntDbSave != null) {
                    FileUtils.deleteQuietly(tntDbSave);
                }
            }
        } finally {
            if (tmpFile != null) {
                FileUtils.deleteQuietly(tmpFile);
            }
        }
    }

    @Override
    public boolean isDhcpActive() throws DataAccessException {
        return defaultSystemConfigurationDao.isDhcpActive();
    }

    @Override
    public int getAuditReportingThreshold() throws DataAccessException {
        String intStr = getConfigurationValue("AUDITINTERVAL");
        if (intStr == null) {
            throw new IllegalStateException("AUDITINTERVAL not defined in configuration");
        }
        return Integer.parseInt(intStr);
    }

    @Override
    public void setAuditReportingThreshold(int auditReportingThreshold) throws DataAccessException {
        throw new UnsupportedOperationException("Not implemented");
    }

    private String getMentokTabName() throws DataAccessException {
        return getConfigurationValue("MENTOK_TAB");
    }

    private boolean isCidCollector() throws DataAccessException {

        String collectCid = getConfigurationValue("COLLECTCID");
        if (collectCid != null && collectCid.equals("1")) {
            return true;
        }
        return false;
    }

    private boolean isNetworkCollector() throws DataAccessException {

        String collectNet = getConfigurationValue("COLLECTNET");
        if (collectNet != null && collectNet.equals("1")) {
            return true;
        }
        return false;
    }

    private boolean isDisplayEula() throws DataAccessException {
        // The eula page is shown unless HIDE_EULA is set to something other than 0
        boolean viewEulaPage = true;
        String eulaValue = getConfigurationValue("HIDE_EULA");
        if (StringUtils.isEmpty(eulaValue) || eulaValue.equals("0")) {
            viewEulaPage = true;
        } else {
            viewEulaPage = false;
        }

        return viewEulaPage;
    }

    private String getHardwareId() {
        StringBuffer strbf = new StringBuffer();
        String cmds[] = {getHardwareIdCommand()};
        this.executeCommand(strbf, cmds);
        return strbf.toString();
    }

    @Override
    public boolean isNtpSupported() throws DataAccessException {
        return defaultSystemConfigurationDao.isNtpSupported();
    }

    private boolean isLoginBannerTextEnabled() throws DataAccessException {
        String bannerFile = getConfigurationValue("LOGIN_BANNER");
        return (bannerFile != null) ? StringUtil.defined(bannerFile.trim()) : false;
    }

    private String getLoginBannerText() throws DataAccessException {
        String bannerFileText = null;

        // Read the filename for the banner
        String bannerFileString = getConfigurationValue("LOGIN_BANNER");

        // If non-null then read the data from the file into the text field
        if (bannerFileString != null) {
            if (log.isDebugEnabled()) {
                log.debug("Reading login banner file: " + bannerFileString);
            }

            // Open and read the file
            File bannerFile = new File(bannerFileString);

            // Check existence of file
            if (!bannerFile.exists()) {
                throw new DataAccessResourceFailureException("Banner file " + bannerFileString
                        + " does not exist");
            }

            // Check access of file
            if (!bannerFile.canRead()) {
                throw new DataAccessResourceFailureException("Banner file " + bannerFileString
                        + " cannot be read");
            }

            try {
                bannerFileText = new String(FileUtil.readFile(bannerFile));
            } catch (IOException e) {
                throw new DataAccessResourceFailureException("Failed to read banner file "
                        + bannerFileString, e);
            }
        }

        return bannerFileText;
    }

    private boolean isFullStoryActive() {
        boolean isActive = false;
        String storyActiveString = getConfigurationValue(FSACTIVE);
        if (storyActiveString != null && !storyActiveString.trim().equals("")
                && storyActiveString.trim().equalsIgnoreCase("true")) {
            isActive = true;
        }
        return isActive;
    }

    private boolean isMetered() {
        boolean metered = false;
        String meteredString = getConfigurationValue("METERED");
        metered = StringUtils.isNotEmpty(meteredString) && meteredString.equalsIgnoreCase("true");
        return metered;
    }
}
