/*
 * Holds a named service level on top of the soft-delete data of its parent: a roundtrip transit
 * time and an application response time, each paired with a unit, plus a dirty status id. Equality
 * and hashing are not written out field by field. Instead they are handed to ObjectUtil, driven by
 * the annotations on the getters. Audit output shows both times next to the text of their units.
 */
package com.bellator.identity.common.data;

import com.bellator.common.annotations.AffectsEquals;
import com.bellator.common.annotations.AffectsHashCode;
import com.bellator.common.util.ObjectUtil;

import javax.xml.bind.annotation.XmlType;

/**
 * Default implementation of {@link ServiceLevel}.
 */
@XmlType(name = "ServiceLevelType")
public class DefaultServiceLevel extends AbstractSoftDeletableDataObject implements ServiceLevel {

    private String name;
    private int roundtripTransitTime;
    /**
     * Units start at microseconds for roundtrip transit and seconds for application response, so a
     * new instance already has a unit for each time.
     */
    private TimeUnit roundtripTransitUnit = TimeUnit.MICROSECONDS;
    private int applicationResponseTime;
    private TimeUnit applicationResponseUnit = TimeUnit.SECONDS;
    private int dirtyStatusId;

    /**
     * Default constructor.
     */
    public DefaultServiceLevel() {
        super();
    }

    /**
     * Constructor that assigns values of {@code level} to this
     * instance.
     */
    public DefaultServiceLevel(final ServiceLevel level) {
        // The implicit super() runs before this, and setValues then fills the parent fields and
        // those of level.
        setValues(level);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @AffectsEquals
    @AffectsHashCode
    public String getName() {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @AffectsEquals
    @AffectsHashCode
    public int getRoundtripTransitTime() {
        return roundtripTransitTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRoundtripTransitTime(final int roundtripTransitTime) {
        this.roundtripTransitTime = roundtripTransitTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @AffectsEquals
    @AffectsHashCode
    public int getApplicationResponseTime() {
        return applicationResponseTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setApplicationResponseTime(final int applicationResponseTime) {
        this.applicationResponseTime = applicationResponseTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @AffectsEquals
    @AffectsHashCode
    public int getDirtyStatusId() {
        return dirtyStatusId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDirtyStatusId(final int dirtyStatusId) {
        this.dirtyStatusId = dirtyStatusId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @AffectsEquals
    @AffectsHashCode
    public TimeUnit getRoundtripTransitUnit() {
        return roundtripTransitUnit;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRoundtripTransitUnit(final TimeUnit roundtripTransitUnit) {
        this.roundtripTransitUnit = roundtripTransitUnit;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @AffectsEquals
    @AffectsHashCode
    public TimeUnit getApplicationResponseUnit() {
        return applicationResponseUnit;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setApplicationResponseUnit(final TimeUnit applicationResponseUnit) {
        this.applicationResponseUnit = applicationResponseUnit;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValues(final DataObject data, final boolean resetOwnedObjects) {
        // Parent fields come first, then the name, both times and the dirty status id when the
        // source is a ServiceLevel; any other data object leaves these fields as they were.
        super.setValues(data, resetOwnedObjects);
        if (data instanceof ServiceLevel) {
            setName(((ServiceLevel) data).getName());
            setRoundtripTransitTime(((ServiceLevel) data).getRoundtripTransitTime());
            setApplicationResponseTime(((ServiceLevel) data).getApplicationResponseTime());
            setDirtyStatusId(((ServiceLevel) data).getDirtyStatusId());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        // Delegates to ObjectUtil.equalsViaAnnotations with this instance. The getters marked
        // @AffectsEquals here are the name, both times, both units and the dirty status id. No
        // setter carries the mark.
        return ObjectUtil.equalsViaAnnotations(this, obj);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Uses the @AffectsHashCode marks, which sit on the same six getters as the @AffectsEquals
        // marks.
        return ObjectUtil.hashCodeViaAnnotations(this);
    }

    @Override
    protected Object[] getAuditMessageValues() {
        // Yields five values in this order: name, roundtrip time, the text of its unit from
        // TimeUnit.getUnitString, response time, and the text of its unit. For example, a
        // roundtrip time of 20 with the default unit gives 20 followed by the text getUnitString
        // returns for microseconds.
        return new Object[] { getName(), getRoundtripTransitTime(),
                TimeUnit.getUnitString(getRoundtripTransitUnit()),
                getApplicationResponseTime(),
                TimeUnit.getUnitString(getApplicationResponseUnit()) };
    }
}
