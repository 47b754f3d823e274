/*
 * Supplies the read side of TimeConfigurationStrategy: system time is a new Date from the JVM
 * clock, and the time zone is the default zone's display name rather than its ID; setters are left
 * to subclasses.
 */
package com.bellator.identity.common.backend.dao.impl.config;

import com.bellator.common.logging.LoggingObject;

import java.util.Date;
import java.util.TimeZone;

public abstract class AbstractTimeConfigurationStrategy extends LoggingObject implements TimeConfigurationStrategy {

    // Public methods
    @Override
    public Date getSystemTime() throws ConfigurationException {
        return new Date();
    }

    @Override
    public String getTimeZone() throws ConfigurationException {
        return TimeZone.getDefault().getDisplayName();
    }

}
