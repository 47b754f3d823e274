package com.bellator.identity.imanager.backend.dao.vms;

/**
 * Enum to represent different intervals for virtual machine queries
 */
public enum VirtualMachineMetricQueryInterval
{
    /**
     * Each value needs a case in getStart, getEnd and getSampleInterval. Otherwise those throw
     * IllegalArgumentException.
     */
    LAST_HOUR,
    LAST_DAY;
}
