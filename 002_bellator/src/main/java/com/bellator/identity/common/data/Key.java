/*
 * Declares a soft-deletable key record with a KeyType, an integer id, raw value bytes and a node
 * count, converted for XML by KeyAdapter.
 */
package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.KeyAdapter;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlJavaTypeAdapter(KeyAdapter.class)
public interface Key extends SoftDeletableDataObject {

    public KeyType getType();
    public void setType(final KeyType type);

    /**
     * KeyComparator orders keys by this id.
     */
    public int getId();
    public void setId(final int id);

    public byte[] getValue();
    public void setValue(final byte[] value);
    
    /**
     * Returns the number of nodes.
     */
    public int getNodeCount();

    /**
     * Sets the number of nodes.
     */
    public void setNodeCount(final int count);
}
