package com.bellator.identity.imanager.backend.util;

import com.bellator.identity.common.backend.dao.SystemConfigurationDao;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * <p>
 * Formats date based off of the system configured time zone.
 * </p>
 */
public final class DateUtil {
    private SystemConfigurationDao systemConfigDao;

    /**
     *
     * @param date The date for which to obtain formatted output
     * @param dateFormat The date date format to use when generating date string
     * @param timeFormat The time date format to use when generating time string
     * @param formatPattern MessageFormat output string.  Has to be something like "{0} {1}"
     * @return The formatted result string
     */
    public final String formatDateInLocalTime(Date date, DateFormat dateFormat, DateFormat timeFormat, String formatPattern) {
        // TimeZone.getTimeZone falls back to GMT for an unknown ID instead of returning null. The
        // time zone set on the passed formats stays set after this call. In the pattern, {0}
        // receives the date and {1} the time.
        final TimeZone tz = TimeZone.getTimeZone(getSystemConfigDao().getTimeZone());
        if ( tz != null ) {
            dateFormat.setTimeZone(tz);
            timeFormat.setTimeZone(tz);
        }
        return MessageFormat.format(formatPattern, dateFormat.format(date),
                timeFormat.format(date));
    }

    public SystemConfigurationDao getSystemConfigDao() {
        return systemConfigDao;
    }

    public void setSystemConfigDao(SystemConfigurationDao systemConfigDao) {
        this.systemConfigDao = systemConfigDao;
    }
}
