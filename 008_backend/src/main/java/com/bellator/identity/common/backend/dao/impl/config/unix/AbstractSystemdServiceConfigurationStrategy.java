package com.bellator.identity.common.backend.dao.impl.config.unix;

import com.bellator.identity.common.backend.dao.SystemCommandDao;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;

/**
 * Base class for those that want to easily query status of a systemd service.
 */
public abstract class AbstractSystemdServiceConfigurationStrategy {

    /**
     * Every systemctl call runs through sudo with an absolute path, so the process user needs sudo
     * rights for it.
     */
    private static final String SYSTEMCTL = "sudo /usr/bin/systemctl";

    /** The name of the service. */
	private final String serviceName;

    /** Instance of logging for subclasses. */
    private Logger log;

    /** DAO to use for executing system commands. */
    private SystemCommandDao systemCommandDao;

    /**
     * Constructs a straetgy with a given service name.
     *
     * @param serviceName name of the service to control
     */
    protected AbstractSystemdServiceConfigurationStrategy(final String serviceName) {
        this.serviceName = serviceName;
        // getClass() names the logger after the concrete subclass rather than this base class.
        this.log = LoggerFactory.getLogger(getClass());
    }

    /**
     * Gets an instance to the logger to use.
     *
     * @return instance to the systemd logger
     */
    protected Logger getLog() {
        return log;
    }

    /**
     * Gets the service name.
     *
     * @return name of service this class controls
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * Returns the DAO used for executing system commands.
     *
     * @return DAO used for executing system commands
     */
    public SystemCommandDao getSystemCommandDao() {
        return systemCommandDao;
    }

    /**
     * Sets the DAO used for executing system commands.
     *
     * @param commandDao DAO used for executing system commands
     */
    public void setSystemCommandDao(final SystemCommandDao commandDao) {
        this.systemCommandDao = commandDao;
    }

    /**
     * Determines if the managed service is enabled. If a service is in a
     * static state or there is an error executing the query the service
     * will be considered not enabled. This method
     * uses <code>systemctl is-enabled</code> to query for the state.
     *
     * @return true if the service is enabled, false other wise
     *
     * @throws DataAccessException if the system command could not be executed
     */
    protected boolean isServiceEnabled() throws DataAccessException {
        StringBuffer stdout = new StringBuffer();
        StringBuffer stderr = new StringBuffer();
        // Any non-zero exit is logged with stderr and treated as not enabled.
        int rv = systemCommandDao.executeCommand(SYSTEMCTL + " is-enabled " + getServiceName(), stdout, stderr, true);
        if (rv != 0) {
            getLog().error("Error reading service " + getServiceName() + " state, rv = " + rv + ", stderr = " + stderr);
        } else {
            // The whole captured stdout must equal "enabled", ignoring case. Any other text, such
            // as "static" or surrounding whitespace, gives false.
            return stdout.toString().equalsIgnoreCase("enabled");
        }

        // default to not enabled if an invalid return code from the command
        return false;
    }
}
