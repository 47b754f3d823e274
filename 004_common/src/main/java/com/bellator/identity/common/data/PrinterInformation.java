package com.bellator.identity.common.data;

import java.io.Serializable;

/**
 * How many local and network printers a host has.
 */
public class PrinterInformation extends AbstractObject implements Serializable, Cloneable {

    private Integer localCount;
    private Integer networkCount;

    /**
     * Builds a new record with the same values; every field is immutable, so nothing is shared
     * that either side could change.
     */
    @Override
    public PrinterInformation clone() {
        PrinterInformation copy = new PrinterInformation();
        copy.setLocalCount(getLocalCount());
        copy.setNetworkCount(getNetworkCount());
        return copy;
    }

    public Integer getLocalCount() {
        return localCount;
    }

    public void setLocalCount(Integer localCount) {
        this.localCount = localCount;
    }

    public Integer getNetworkCount() {
        return networkCount;
    }

    public void setNetworkCount(Integer networkCount) {
        this.networkCount = networkCount;
    }
}
