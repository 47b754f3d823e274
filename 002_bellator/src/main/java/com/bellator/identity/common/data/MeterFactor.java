/*
 * Lists metering factors, each tagged with a stable integer id from 0 to 5 via EnumIntegerId and
 * typed for JAXB as MeterFactorType. getMeterString maps each factor to display text looked up by
 * a fixed key in Strings.
 */
package com.bellator.identity.common.data;

import com.bellator.identity.common.data.annotations.EnumIntegerId;

import javax.xml.bind.annotation.XmlType;

/**
 * This enumeration contains the metering factors.
 *
 */
@XmlType(name="MeterFactorType")
public enum MeterFactor {
    @EnumIntegerId(id = 0)
    PER_CONNECTION_COUNT,
    @EnumIntegerId(id = 1)
    PER_CONNECTION_HOUR,
    @EnumIntegerId(id = 2)
    PER_CONNECTION_MINUTE,
    @EnumIntegerId(id = 3)
    PER_CONNECTION_SECOND,
    @EnumIntegerId(id = 4)
    PER_BANDWIDTH_GB,
    @EnumIntegerId(id = 5)
    PER_BANDWIDTH_MB;

    /**
     * Every constant has its own case, so the default branch returns null only if a constant is
     * added without one; a null factor throws NullPointerException at the switch.
     */
    public static String getMeterString(MeterFactor factor) {
        switch(factor) {
            case PER_CONNECTION_COUNT :
                return Strings.getString("MeterFactor.perConnectionCount");
            case PER_CONNECTION_HOUR :
                return Strings.getString("MeterFactor.perConnectionHour");
            case PER_CONNECTION_MINUTE :
                return Strings.getString("MeterFactor.perConnectionMinute");
            case PER_CONNECTION_SECOND :
                return Strings.getString("MeterFactor.perConnectionSecond");
            case PER_BANDWIDTH_GB :
                return Strings.getString("MeterFactor.perBandwidthGB");
            case PER_BANDWIDTH_MB :
                return Strings.getString("MeterFactor.perBandwidthMB");
        default:
            return null;
        }
    }

}
