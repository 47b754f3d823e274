/*
 * A single power-state transition: the state a VM entered and the calendar time it did so, used
 * when replaying a VM's power history against sample times.
 */
package com.bellator.identity.imanager.backend.dao.vms;

import java.util.Calendar;

/**
 * Tuple for facilitating query of metrics from vms
 *
 */
public class VirtualMachinePowerStateChange
{
    private VirtualMachinePowerState powerState;

    private Calendar changeTime;

    public VirtualMachinePowerState getPowerState()
    {
        return powerState;
    }

    public void setPowerState(VirtualMachinePowerState powerState)
    {
        this.powerState = powerState;
    }

    public Calendar getChangeTime()
    {
        return changeTime;
    }

    public void setChangeTime(Calendar changeTime)
    {
        this.changeTime = changeTime;
    }
}
