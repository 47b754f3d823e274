/*
 * Wraps a list of Key objects for JAXB as a keys element with one key child per entry, each
 * converted by KeyAdapter. The list reference is stored and returned unchanged.
 */
package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.KeyAdapter;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType(name="KeyListType")
public class KeyContainer {

    private List<Key> keys;

    public KeyContainer() {
    }

    public KeyContainer(List<Key> keys) {
        setKeys(keys);
    }

    public void setKeys(List<Key> keys) {
        this.keys = keys;
    }

    @XmlElementWrapper(name="keys")
    @XmlElement(name="key")
    @XmlJavaTypeAdapter(KeyAdapter.class)
    public List<Key> getKeys() {
        return keys;
    }
}
