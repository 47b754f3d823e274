/*
 * Wraps a Nutanix connection object behind the shared connection interface; the holder is mutable
 * and the connection stays null until setConnection is called.
 */
package com.bellator.identity.imanager.backend.dao.vms.nutanix;

import com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.NutanixConnection;
import com.bellator.identity.imanager.backend.dao.vms.VirtualManagementSystemDataConnection;

public class NutanixVirtualManagementSystemDataConnection implements VirtualManagementSystemDataConnection {

	private NutanixConnection connection;
	
	public NutanixConnection getConnection() {
		return connection;
	}
	
	public void setConnection(NutanixConnection connection) {
		this.connection = connection;
	}
}
