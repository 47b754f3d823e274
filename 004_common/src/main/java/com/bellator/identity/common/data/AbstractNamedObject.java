package com.bellator.identity.common.data;

import java.io.Serializable;

/**
 * Base of the data objects that carry a name.
 */
public abstract class AbstractNamedObject extends AbstractObject implements Serializable {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
