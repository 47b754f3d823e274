package com.bellator.identity.common.backend.dao.impl.config;

import java.util.Date;

/**
 * Reads and sets the system clock and time zone. getTimeZone's result format is up to the
 * implementation; the abstract base returns a display name, which may not be accepted by
 * setTimeZone.
 */
public interface TimeConfigurationStrategy {

    /**
     * Get system time.
     *
     * @return Date object representing the local system time
     * @throws ConfigurationException
     *             on configuration exception
     */
    Date getSystemTime() throws ConfigurationException;

    /**
     * Get the time zone.
     *
     * @return String time zone string on success
     * @throws ConfigurationException
     *             on configuration exception
     */
    String getTimeZone() throws ConfigurationException;

    /**
     * Set the system time.
     *
     * @param newSystemTime the new system time
     * @throws ConfigurationException on configuration exception
     */
    public void setSystemTime(final Date newSystemTime) throws ConfigurationException;

    /**
     * Setup time zone.
     *
     * @param timeZone the time zone to set
     * @throws ConfigurationException on configuration exception
     */
    void setTimeZone(String timeZone) throws ConfigurationException;

}
