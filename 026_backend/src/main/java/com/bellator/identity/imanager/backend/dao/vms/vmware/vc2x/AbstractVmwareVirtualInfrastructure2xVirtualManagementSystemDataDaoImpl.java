package com.bellator.identity.imanager.backend.dao.vms.vmware.vc2x;

import com.bellator.identity.common.data.VirtualManagementSystem;
import com.bellator.identity.common.data.VirtualManagementSystemType;
import com.bellator.identity.imanager.backend.dao.vms.AbstractVirtualManagementSystemDataDaoImpl;
import com.bellator.identity.imanager.backend.dao.vms.VirtualManagementSystemDataConnection;

import java.util.UUID;

/**
 * Base class for the readers of VMware's Virtual Infrastructure 2.x (and later) web services SDK:
 * the endpoint address, the VMS type and the VM UUID form they share.
 */
public abstract class AbstractVmwareVirtualInfrastructure2xVirtualManagementSystemDataDaoImpl<C extends VirtualManagementSystemDataConnection>
    extends AbstractVirtualManagementSystemDataDaoImpl<C>
{
    /**
     * Path of the SDK web service on the server.
     */
    private static final String SDK_PATH = "/sdk";

    /**
     * The SDK endpoint of the VMS, e.g. "https://vcenter1/sdk" or "http://vcenter1:8080/sdk". The
     * scheme follows the VMS's encrypted flag and the port is given only when one is set.
     */
    protected String getUrl(VirtualManagementSystem vms)
    {
        StringBuffer strbf = new StringBuffer();
        strbf.append(vms.isEncrypted() ? "https" : "http");
        strbf.append("://");
        strbf.append(vms.getIpHostname());

        if (vms.getPort() != null)
        {
            strbf.append(":" + vms.getPort());
        }

        strbf.append(SDK_PATH);
        return strbf.toString();
    }

    /**
     * VMware reports a VM's BIOS UUID in the standard 8-4-4-4-12 hex form. Anything else throws
     * IllegalArgumentException.
     */
    protected UUID convertVmUuid(String uuid)
    {
        return UUID.fromString(uuid);
    }

    @Override
    public VirtualManagementSystemType getExpectedVirtualManagementSystemType()
    {
        return VirtualManagementSystemType.VMWARE_VC_2X;
    }
}
