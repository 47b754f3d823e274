package com.bellator.identity.common.backend.dao.impl.config.unix;

import com.bellator.identity.common.backend.dao.SystemCommandDao;
import com.bellator.identity.common.backend.dao.impl.config.AbstractTimeConfigurationStrategy;
import com.bellator.identity.common.backend.dao.impl.config.ConfigurationException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implementation of the <code>TimeConfigurationStrategy</code> for a linux
 * flavor OS.  For setting the date, we use the standard linux date command.
 */
public class DateTimeConfigurationStrategy extends AbstractTimeConfigurationStrategy {

    /**
     * Built from dateFormat by setDateFormat and null until then, so that setter must run before
     * setSystemTime.
     */
    private DateFormat dateFormatter;
    private String dateCommand;
    private String dateFormat;
    private SystemCommandDao systemCommandDao;

    /**
     * Gets the actual command to use to update the system time.
     *
     * @return the update command.
     */
    public String getDateCommand() {
        return this.dateCommand;
    }

    /**
     * Gets the format to be used for formatting the date to the format expected
     * by the linux date command.
     *
     * @return the linux format for date information.
     */
    public String getDateFormat() {
        return this.dateFormat;
    }

    /**
     * Gets the SystemCommandDao used to execute the set date command.
     *
     * @return The command's DAO.
     */
    public SystemCommandDao getSystemCommandDao() {
        return this.systemCommandDao;
    }

    /**
     * Sets the actual command to use to update the system time.
     *
     * @param command The shell command's partial name.
     */
    public void setDateCommand(final String command) {
        this.dateCommand = command;
    }

    /**
     * Sets the format to be used by the date command.
     *
     * @param format the format for expressing the date element in a manner
     *  that the command expects
     */
    public void setDateFormat(final String format) {
        this.dateFormat = format;
        // This constructor uses the JVM default locale and time zone, so the date handed to the
        // command is expressed in the default zone.
        this.dateFormatter = new SimpleDateFormat(format);
    }

    /**
     * Sets the command DAO used for executing the command to set the time.
     *
     * @param dao  the command DAO.
     */
    public void setSystemCommandDao(final SystemCommandDao dao) {
        this.systemCommandDao = dao;
    }

    /** {@inheritDoc} */
    @Override
    public void setSystemTime(final Date systemTime) throws ConfigurationException {
        if (isDebugEnabled()) {
            debug("Setting system time to: " + systemTime) ;
        }

        // No separator is inserted between the two parts. dateCommand must therefore end with
        // whatever space or option the command expects before the date text.
        final String dateUpdateCommand = this.dateCommand
                + this.dateFormatter.format(systemTime);

        final StringBuffer error = new StringBuffer();
        // Standard output is not collected; stderr is captured only for the exception message.
        final int rv = this.systemCommandDao.executeCommand(dateUpdateCommand, null, error, true);
        if (rv != 0) {
            throw new ConfigurationException("Error setting system time: " + error);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setTimeZone(final String timezone) throws ConfigurationException {
        // not implemented
    }
}
