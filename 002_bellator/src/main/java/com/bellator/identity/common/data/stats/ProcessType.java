package com.bellator.identity.common.data.stats;

/**
 * Adding a constant before the end shifts the ordinals of every constant after it.
 */
public enum ProcessType {
    NORMAL,    // Normal process
    ZOMBIE,    // Zombie process - a process that has terminated but not yet been waited on by its parent
    ORPHAN     // Orphaned process
}
