/*
 * Holds a system health-check setting: an enabled flag, a positive polling interval with a unit
 * code, a last-modified time, a version and a map from OS code to a per-OS
 * OsHealthCheckConfiguration. The setters reject bad values with IllegalArgumentException:
 * intervals at or below zero, unit codes outside 0 to 4 and OS codes outside 0 to 2. The copy
 * constructor, which clone() also uses, clones each per-OS entry into a new map. Equality and hash
 * codes use only the enabled flag, interval, unit and OS map, so last-modified time and version
 * never affect them.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.ObjectUtil;
import com.bellator.identity.common.data.jaxb.adapters.OsHealthCheckConfigurationMapArrayAdapter;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType(name= "SystemHealthCheckConfigurationType")
public class DefaultSystemHealthCheckConfiguration implements SystemHealthCheckConfiguration {

    private boolean enabled;
    private int interval;
    private int intervalUnit;
    private Date lastModifiedTime;
    /**
     * Keyed by OS code; stays null until setOsConfigurations supplies a map or
     * setConfigurationForOs creates one.
     */
    private Map<Integer, OsHealthCheckConfiguration> osConfigurationMap;
	private float version;

    public DefaultSystemHealthCheckConfiguration() {
    }

    public DefaultSystemHealthCheckConfiguration(final SystemHealthCheckConfiguration config) {
        if(config != null) {
            setEnabled(config.isEnabled());
            // A source interval of zero or less would make setInterval throw, so both interval and
            // unit are skipped and keep their default of 0.
            if(config.getInterval() > 0) {
                setInterval(config.getInterval());
                setIntervalUnit(config.getIntervalUnit());
            }
            setLastModifiedTime(config.getLastModifiedTime());
            Map osConfigurations = config.getOsConfigurations();
            if(osConfigurations != null) {
                // Builds a fresh map and clones each value, so the two objects hold separate map
                // and entry objects; a null value in the source map throws NullPointerException at
                // the clone call.
                Map newOsConfigurations = new HashMap(osConfigurations.size());
                Iterator keyIterator = osConfigurations.keySet().iterator();
                while(keyIterator.hasNext()) {
                    Integer osId = (Integer) keyIterator.next();
                    OsHealthCheckConfiguration osHealthConfig = (OsHealthCheckConfiguration) ((OsHealthCheckConfiguration)osConfigurations.get(osId)).clone();
                    newOsConfigurations.put(osId, osHealthConfig);
                }
                setOsConfigurations(newOsConfigurations);
            }
        }
    }

    public Object clone() {
        return new DefaultSystemHealthCheckConfiguration(this);
    }

    public boolean equals(final Object obj) {
        if(this == obj) return true;
        if(!(obj instanceof SystemHealthCheckConfiguration)) return false;
        SystemHealthCheckConfiguration otherSysHealthConfig = (SystemHealthCheckConfiguration) obj;
        return  isEnabled() == otherSysHealthConfig.isEnabled() &&
                getInterval() == otherSysHealthConfig.getInterval() &&
                getIntervalUnit() == otherSysHealthConfig.getIntervalUnit() &&
                ObjectUtil.equals(getOsConfigurations(), otherSysHealthConfig.getOsConfigurations());
    }

    /**
     * Validates the OS code first, so an out-of-range code throws even when no map exists;
     * otherwise returns null when the map is unset or has no entry for that code.
     */
    public OsHealthCheckConfiguration getConfigurationForOs(final int os) {
        validateOs(os);
        return osConfigurationMap != null ? (OsHealthCheckConfiguration) osConfigurationMap.get(new Integer(os)) : null;
    }

    public int getInterval() {
        return interval;
    }

    public int getIntervalUnit() {
        return intervalUnit;
    }

    public Date getLastModifiedTime() {
        return lastModifiedTime;
    }

    @XmlJavaTypeAdapter(OsHealthCheckConfigurationMapArrayAdapter.class)
    public Map<Integer, OsHealthCheckConfiguration> getOsConfigurations() {
        return osConfigurationMap;
    }

    /**
     * Combines the same four fields that equals compares; for example enabled, interval 5, unit 1
     * and no map give 9222225 ^ 5 ^ 1 = 9222229.
     */
    public int hashCode() {
        return   (isEnabled() ? 9222225 : 0) ^
                getInterval() ^
                getIntervalUnit() ^
                (getOsConfigurations() != null ? getOsConfigurations().hashCode() : 0);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setConfigurationForOs(final int os, final OsHealthCheckConfiguration config) {
        validateOs(os);
        // Creates the map lazily on first use; if the map came from setOsConfigurations, the entry
        // goes into that same map object, which the caller still holds.
        if(osConfigurationMap == null) osConfigurationMap = new HashMap();
        osConfigurationMap.put(new Integer(os),config);
    }

    public void setEnabled(final boolean isEnabled) {
        enabled = isEnabled;
    }

    public void setInterval(final int interval) {
        // Zero and negative intervals are rejected; there is no upper bound.
        if(interval <=0 ) throw new IllegalArgumentException("Invalid interval: " + interval);
        this.interval = interval;
    }

    public void setIntervalUnit(final int intervalUnit) {
        // valid interval unit codes are 0 through 4
        switch(intervalUnit) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                this.intervalUnit = intervalUnit;
                break;
            default:
                throw new IllegalArgumentException("Invalid interval unit: " + intervalUnit);
        }
    }

    public void setLastModifiedTime(final Date date) {
        lastModifiedTime = date;
    }

    public void setOsConfigurations(final Map<Integer, OsHealthCheckConfiguration> osConfiguration) {
        osConfigurationMap = osConfiguration;
    }

    public String toString() {
        return "DefeaultSystemHealthCheckConfiguration:  enabled = " + isEnabled() +
                ", interval = " + getInterval() + ", interval unit = " + getIntervalUnit() +
                ", last modified time = " + getLastModifiedTime() + ", os configuration = " + getOsConfigurations();
    }

    /**
     * Only checks the code; callers rely on the exception to stop before they touch the map.
     */
    private void validateOs(final int os) {
        // valid os codes are 0 through 2
        switch(os) {
            case 0:
            case 1:
            case 2:
                break;
            default:
                throw new IllegalArgumentException("Invalid os: " + os);
        }
    }

	public float getVersion() {
		return version;
	}

	public void setVersion(final float version) {
		this.version = version;
	}
}
