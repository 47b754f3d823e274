/*
 * Extends the shared policy data with one snapshot time held as a Date. Constructors first set a
 * logger tied to the runtime class and then, for a non-null source, copy its values through
 * setValues. The two-argument setValues override lets the parent copy its fields first and adds
 * the snapshot time only when the source is itself a SnapshotedPolicy. equals, hashCode and the
 * audit value list each add the snapshot time on top of what the parent provides.
 */
package com.bellator.identity.common.data;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.ObjectUtil;

import java.util.Date;

public class DefaultSnapshotedPolicy extends AbstractPolicy implements SnapshotedPolicy {

    
    /** Snapshot time */
    private Date snapshotTime;

    /**
     * Constructor
     */
    public DefaultSnapshotedPolicy() {
        // The cast selects the SnapshotedPolicy constructor, so a default instance gets its logger
        // and no copied values.
        this((SnapshotedPolicy) null);
    }

    /**
     * Constructor
     * @param p 
     */
    public DefaultSnapshotedPolicy(final SnapshotedPolicy p) {
        // getClass() returns the runtime class, so a subclass logs under its own name.
        log = LoggingObject.createLog(getClass());
        if (p != null) {
            this.setValues(p);
        }
    }

    /**
     * Constructor
     * @param p
     */
    public DefaultSnapshotedPolicy(final Policy p) {
        log = LoggingObject.createLog(getClass());
        if (p != null) {
            this.setValues(p);
        }
    }

    /**
     * @see com.bellator.identity.common.data.SnapshotedPolicy#getSnapshotTime()
     */
    @Override
    public Date getSnapshotTime() {
        return this.snapshotTime;
    }

    /**
     * @see com.bellator.identity.common.data.SnapshotedPolicy#setSnapshotTime(java.util.Date)
     */
    @Override
    public void setSnapshotTime(final Date d) {
        this.snapshotTime = d;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValues(final DataObject data, final boolean resetOwnedObjects) {
        // Parent fields are copied first; a source that is not a SnapshotedPolicy leaves the
        // current snapshot time unchanged. The Date reference is shared with the source, not
        // copied.
        super.setValues(data, resetOwnedObjects);
        if (data instanceof SnapshotedPolicy) {
            SnapshotedPolicy p = (SnapshotedPolicy) data;
            this.setSnapshotTime(p.getSnapshotTime());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (! (obj instanceof SnapshotedPolicy)) {
            return false;
        }
        SnapshotedPolicy policy = (SnapshotedPolicy) obj;
        // Both objects must pass the parent comparison and carry snapshot times that
        // ObjectUtil.equals treats as equal.
        return super.equals(policy)
         && 
         ObjectUtil.equals(this.getSnapshotTime(), policy.getSnapshotTime());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // A null snapshot time contributes 0 to the XOR.
        return super.hashCode() ^ (this.getSnapshotTime() != null ? this.getSnapshotTime().hashCode() : 0);
    }

    /**
     * @see com.bellator.identity.common.data.AbstractPolicy#getAuditMessageValues()
     */
    @Override
    protected Object[] getAuditMessageValues() {
        // The snapshot time comes first, followed by the policy fields; an absent source,
        // destination, application, user or time window shows Strings.ANY_VALUE, while an absent
        // service level or charge plan shows Strings.NA_VALUE. Each entry is identified only by
        // its position, so reordering changes what every index means to whatever reads the array.
        return new Object[] {
                getSnapshotTime(),
                this.getIdentified(),
                this.getTrustedNetwork().getName(),
                (this.getSource() != null ? this.getSource().getName() : Strings.ANY_VALUE),
                (this.getDestination() != null ? this.getDestination().getName() : Strings.ANY_VALUE),
                (this.getApplication() != null ? this.getApplication().getName() : Strings.ANY_VALUE),
                (this.getUser() != null ? this.getUser().getName() : Strings.ANY_VALUE),
                this.getLogging(),
                this.getDirection(),
                (this.getTimeWindow() != null ? this.getTimeWindow().getName() : Strings.ANY_VALUE),
                (this.getServiceLevel() != null ? this.getServiceLevel().getName() : Strings.NA_VALUE),
                (this.getChargePlan() != null ? this.getChargePlan().getName() : Strings.NA_VALUE)
        };
    }
}
