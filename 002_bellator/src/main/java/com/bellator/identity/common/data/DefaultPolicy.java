/*
 * Extends the fields of AbstractPolicy with a dirty status id. Each constructor creates a logger
 * and then copies from the given policy or snapshot through setValues when it is not null.
 * setValues, equals and hashCode each add the dirty status id on top of the superclass behaviour.
 */
package com.bellator.identity.common.data;

import com.bellator.common.logging.LoggingObject;

import javax.xml.bind.annotation.XmlType;

@XmlType(
        name = "PolicyType"
)
public class DefaultPolicy extends AbstractPolicy implements Policy {
    private int dirtyStatusId;

    public DefaultPolicy() {
        // The cast selects the Policy overload, since a bare null would match both the Policy and
        // the SnapshotedPolicy constructors.
        this((Policy)null);
    }

    public DefaultPolicy(Policy p) {
        this.log = LoggingObject.createLog(this.getClass());
        if(p != null) {
            this.setValues(p);
        }

    }

    /**
     * For a snapshot, the dirty status id is copied only if the snapshot is also a Policy, because
     * setValues checks the type.
     */
    public DefaultPolicy(SnapshotedPolicy p) {
        this.log = LoggingObject.createLog(this.getClass());
        if(p != null) {
            this.setValues(p);
        }
    }

    public void setDirtyStatusId(int dirtyStatusId) {
        this.dirtyStatusId = dirtyStatusId;
    }

    public int getDirtyStatusId() {
        return this.dirtyStatusId;
    }

    @Override
    public void setValues(DataObject data, boolean resetOwnedObjects) {
        super.setValues(data, resetOwnedObjects);
        if(data instanceof Policy) {
            Policy p = (Policy)data;
            this.setDirtyStatusId(p.getDirtyStatusId());
        }
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        } else if(!(obj instanceof Policy)) {
            return false;
        } else {
            Policy policy = (Policy)obj;
            return super.equals(policy) && this.getDirtyStatusId() == policy.getDirtyStatusId();
        }
    }

    @Override
    public int hashCode() {
        // The raw id is XOR-ed in; an id of 0 leaves the superclass hash unchanged.
        return super.hashCode() ^ this.getDirtyStatusId();
    }
}
