package com.bellator.identity.common.reporting;

/**
 * Marks an object as something that can be grouped in a {@link ReportParameterGroup}.
 */
public interface Groupable {
    /**
     * Returns a clone of this object.
     * 
     * @return a clone of this object
     */
    public Groupable clone();
}
