/*
 * Represents a key as a byte array value, a node count and a KeyType on top of soft-deletable data
 * object state. Copying runs through setValues, equality compares the byte content with
 * Arrays.equals rather than array identity, and compareTo orders keys by numeric id.
 */
package com.bellator.identity.common.data;

import java.util.Arrays;
import java.util.Date;

import javax.xml.bind.annotation.XmlType;

/**
 * The implementation of base Key data object.
 */
@XmlType(
    name = "KeyType"
)
public final class DefaultKey extends AbstractSoftDeletableDataObject implements Key {
    /**
     * Exposed as the key's value through getValue and setValue, which hand out and store this
     * array reference directly.
     */
    private byte[] seed;

    private int nodeCount;

    private KeyType type;

    /**
     * Creates a new DefaultKey object.
     */
    public DefaultKey() {
        super();
    }

    /**
     * Creates a new DefaultKey object.
     *
     * @param key   the key to copy
     */
    public DefaultKey(Key key) {
        this.setValues(key);
    }

    public int compareTo(Object object) {
        // This key sorts after anything that is not a Key; two keys are ordered by their ids, for
        // example id 3 before id 7.
        if(!(object instanceof Key)) {
            return 1;
        }

        return new Integer(this.getId()).compareTo(new Integer(((Key) object)
                                                         .getId()));
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }

        if(!(obj instanceof Key)) {
            return false;
        }

        Key key = (Key) obj;

        return (super.equals(obj) && Arrays.equals(this.getValue(), key.getValue())
               && (this.getNodeCount() == key.getNodeCount()) && (this.getType() == key.getType()));
    }

    public int getNodeCount() {
        return this.nodeCount;
    }

    public byte[] getValue() {
        return this.seed;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode matches the content-based Arrays.equals in equals, so two keys holding
        // equal bytes in different arrays hash the same when the other fields agree.
        return super.hashCode() ^ ((this.getValue() != null) ? Arrays.hashCode(this.getValue()) : 0)
               ^ this.getNodeCount() ^ ((this.getType() != null) ? this.getType().hashCode() : 0);
    }

    public void setNodeCount(int nodeCount) {
        this.nodeCount = nodeCount;
    }

    public void setValue(byte[] seed) {
        this.seed = seed;
    }

    @Override
    public void setValues(DataObject obj, boolean resetOwnedObjects) {
        super.setValues(obj, resetOwnedObjects);

        if(obj instanceof Key) {
            Key key = (Key) obj;

            this.setValue(key.getValue());

            // The creation time is given a cloned Date so the two keys do not share one mutable
            // Date; when the source has none, the creation time already set is left as it is.
            if(key.getCreationTime() != null) {
                this.setCreationTime((Date) key.getCreationTime()
                                               .clone());
            }

            this.setNodeCount(key.getNodeCount());
            this.setType(key.getType());
        }
    }

    @Override
    protected Object[] getAuditMessageValues() {
        return new Object[] {
            this.getId()
        };
    }

    /*
     * (non-Javadoc)
     *
     * @see com.bellator.identity.common.data.Key#getType()
     */
    public KeyType getType() {
        return type;
    }

    /*
     *
     * @see com.bellator.identity.common.data.Key#setType(com.bellator
     * .identity.common.data.KeyType)
     */
    public void setType(KeyType type) {
        this.type = type;
    }
}
