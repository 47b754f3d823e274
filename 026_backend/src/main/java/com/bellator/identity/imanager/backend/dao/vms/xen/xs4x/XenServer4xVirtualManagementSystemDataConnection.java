package com.bellator.identity.imanager.backend.dao.vms.xen.xs4x;

import com.bellator.identity.imanager.backend.dao.vms.VirtualManagementSystemDataConnection;
import com.xensource.xenapi.Connection;

/**
 * Holds the XenAPI connection (and with it the logged-in session) for one XenServer. It stays
 * null until setConnection is called.
 */
public class XenServer4xVirtualManagementSystemDataConnection implements VirtualManagementSystemDataConnection
{
    private Connection connection;

    public Connection getConnection()
    {
        return connection;
    }

    public void setConnection(Connection connection)
    {
        this.connection = connection;
    }
}
