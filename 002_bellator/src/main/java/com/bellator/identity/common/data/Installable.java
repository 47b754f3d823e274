package com.bellator.identity.common.data;

/**
 * Objects that implement this interface can be 
 * installed and removed.
 *
 */
public interface Installable {

    /**
     * Installed flag; setting it to false marks the object as removed.
     */
    boolean isInstalled();
    void setInstalled(boolean installed);
}
