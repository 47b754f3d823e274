package com.bellator.identity.common.data;

/**
 * Represents an object that can be activated or deactivated.
 */
public interface Activatable {
    boolean isActive();

    void setActive(boolean active);
}
