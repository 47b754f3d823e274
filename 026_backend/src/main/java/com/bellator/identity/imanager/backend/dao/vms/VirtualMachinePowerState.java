package com.bellator.identity.imanager.backend.dao.vms;

/**
 * Enum for facilitating query of metrics from vms
 *
 */
public enum VirtualMachinePowerState
{
    /**
     * wasVmOnDuringInterval treats only ON as powered on.
     */
    ON,
    OFF
}
