/*
 * Callbacks a data read reports through: one for an object read, one for an error, one for a
 * warning.
 */
package com.bellator.identity.imanager.backend.dao.vms;

public interface VirtualManagementSystemDataListener {

	public void objectRead(VirtualManagementSystemDataEvent evt);

	public void error(VirtualManagementSystemDataEvent evt);

	public void warning(VirtualManagementSystemDataEvent evt);
}
