/*
 * Holds a service level as an ID, a dirty status and two time targets, each an int amount paired
 * with a TimeUnit. The class has no superclass of its own, so its two setValues overloads copy all
 * six fields directly: one reads a SimpleServiceLevel, the other a ServiceLevel. The two copy
 * constructors hand off to these overloads. equals compares all six fields, and hashCode XORs the
 * four ints with the ordinals of the two units. An instance initializer sets default units before
 * any constructor body runs.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.ObjectUtil;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SimpleServiceLevelType")
public class DefaultSimpleServiceLevel implements SimpleServiceLevel {

    public DefaultSimpleServiceLevel(SimpleServiceLevel serviceLevel) {
        setValues(serviceLevel);
    }

    public DefaultSimpleServiceLevel(ServiceLevel serviceLevel) {
        setValues(serviceLevel);
    }

    public DefaultSimpleServiceLevel() {

    }

    @Override
    public int getDirtyStatusId() {
        return dirtyStatusId;
    }

    public void setDirtyStatusId(int dirtyStatusId) {
        this.dirtyStatusId = dirtyStatusId;
    }

    /* (non-Javadoc)
     * @see com.bellator.identity.common.data.SimpleServiceLevel#getId()
     */
    @Override
    public int getId() {
        return id;
    }

    /* (non-Javadoc)
     * @see com.bellator.identity.common.data.SimpleServiceLevel#setId(int)
     */
    @Override
    public void setId(int id) {
        this.id = id;
    }

    /* (non-Javadoc)
     * @see com.bellator.identity.common.data.SimpleServiceLevel#getRoundtripTransitTime()
     */
    @Override
    public int getRoundtripTransitTime() {
        return roundtripTransitTime;
    }

    /* (non-Javadoc)
     * @see com.bellator.identity.common.data.SimpleServiceLevel#setRoundtripTransitTime(int)
     */
    @Override
    public void setRoundtripTransitTime(int roundtripTransitTime) {
        this.roundtripTransitTime = roundtripTransitTime;
    }

    /* (non-Javadoc)
     * @see com.bellator.identity.common.data.SimpleServiceLevel#getRoundtripTransitUnit()
     */
    @Override
    public TimeUnit getRoundtripTransitUnit() {
        return roundtripTransitUnit;
    }

    /* (non-Javadoc)
     * @see com.bellator.identity.common.data.SimpleServiceLevel#setRoundtripTransitUnit(TimeUnit)
     */
    @Override
    public void setRoundtripTransitUnit(TimeUnit roundtripTransitUnit) {
        this.roundtripTransitUnit = roundtripTransitUnit;
    }

    /* (non-Javadoc)
     * @see com.bellator.identity.common.data.SimpleServiceLevel#getApplicationResponseTime()
     */
    @Override
    public int getApplicationResponseTime() {
        return applicationResponseTime;
    }

    /* (non-Javadoc)
     * @see com.bellator.identity.common.data.SimpleServiceLevel#setApplicationResponseTime(int)
     */
    @Override
    public void setApplicationResponseTime(int applicationResponseTime) {
        this.applicationResponseTime = applicationResponseTime;
    }

    /* (non-Javadoc)
     * @see com.bellator.identity.common.data.SimpleServiceLevel#getApplicationResponseUnit()
     */
    @Override
    public TimeUnit getApplicationResponseUnit() {
        return applicationResponseUnit;
    }

    /* (non-Javadoc)
     * @see com.bellator.identity.common.data.SimpleServiceLevel#setApplicationResponseUnit(TimeUnit)
     */
    @Override
    public void setApplicationResponseUnit(TimeUnit applicationResponseUnit) {
        this.applicationResponseUnit = applicationResponseUnit;
    }

    /**
     * Overwrites every field, including both units, so whatever units the source holds replace the
     * initializer's defaults.
     */
    public void setValues(SimpleServiceLevel sl) {
        setId(sl.getId());
        setDirtyStatusId(sl.getDirtyStatusId());
        setRoundtripTransitTime(sl.getRoundtripTransitTime());
        setRoundtripTransitUnit(sl.getRoundtripTransitUnit());
        setApplicationResponseTime(sl.getApplicationResponseTime());
        setApplicationResponseUnit(sl.getApplicationResponseUnit());
    }

    /**
     * The same six-field copy as the SimpleServiceLevel overload, reading the like-named getters
     * of ServiceLevel.
     */
    public void setValues(ServiceLevel sl) {
        setId(sl.getId());
        setDirtyStatusId(sl.getDirtyStatusId());
        setRoundtripTransitTime(sl.getRoundtripTransitTime());
        setRoundtripTransitUnit(sl.getRoundtripTransitUnit());
        setApplicationResponseTime(sl.getApplicationResponseTime());
        setApplicationResponseUnit(sl.getApplicationResponseUnit());
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SimpleServiceLevel)) {
            return false;
        }

        SimpleServiceLevel otherTn = (SimpleServiceLevel) other;
        // The ints are compared with ==, the two units go through ObjectUtil.equals, and all six
        // fields must match for a true result.
        boolean equals = getId() == otherTn.getId()
                && getRoundtripTransitTime() == otherTn.getRoundtripTransitTime()
                && ObjectUtil.equals(getRoundtripTransitUnit(),
                    otherTn.getRoundtripTransitUnit())
                && getApplicationResponseTime() == otherTn
                        .getApplicationResponseTime()
                && ObjectUtil.equals(getApplicationResponseUnit(), otherTn
                        .getApplicationResponseUnit())
                && getDirtyStatusId() == otherTn.getDirtyStatusId();

        return equals;
    }

    @Override
    public int hashCode() {
        // Each unit contributes its enum ordinal, so it is XORed like the int fields. The same six
        // fields that equals compares feed the hash, so equal objects hash alike.
        return getId()
                ^ getRoundtripTransitTime()
                ^ getRoundtripTransitUnit().ordinal()
                ^ getApplicationResponseTime()
                ^ getApplicationResponseUnit().ordinal()
                ^ getDirtyStatusId();
    }

    private int id;
    private int dirtyStatusId;
    /**
     * An amount counted in the unit held by roundtripTransitUnit.
     */
    private int roundtripTransitTime;
    private TimeUnit roundtripTransitUnit;
    /**
     * An amount counted in the unit held by applicationResponseUnit.
     */
    private int applicationResponseTime;
    private TimeUnit applicationResponseUnit;

    {
        // The initializer runs ahead of each constructor body. A service level made with the
        // no-argument constructor therefore starts with microseconds for round-trip transit and
        // seconds for application response. The copy constructors then replace both with the
        // source's units.
        roundtripTransitUnit = TimeUnit.MICROSECONDS;
        applicationResponseUnit = TimeUnit.SECONDS;
    }

}
