/*
 * Orders power-state changes by change time, earliest first, which is the order
 * wasVmOnDuringInterval expects when replaying them.
 */
package com.bellator.identity.imanager.backend.dao.vms;

import java.util.Comparator;

/**
 * Compares VirtualMachinePowerStateChange values by their change times
 *
 */
public class VirtualMachinePowerStateChangeComparator<VirtualMachinePowerStateChangeComparator> implements Comparator<VirtualMachinePowerStateChange>
{
    @Override
    public int compare(VirtualMachinePowerStateChange first, VirtualMachinePowerStateChange second)
    {
        return first.getChangeTime().compareTo(second.getChangeTime());
    }
}
