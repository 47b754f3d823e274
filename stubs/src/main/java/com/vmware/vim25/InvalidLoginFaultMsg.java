// Stand-in: replaces the vSphere Web Services SDK (vim25) fault InvalidLoginFaultMsg that no
// registry serves. Written from its callers (the vc2x reader and connection in 026_backend, and the
// stand-in vCenter in stubs.vms); it carries only the members they use.
package com.vmware.vim25;

/**
 * Thrown when the server answers a call with a InvalidLogin fault.
 */
public class InvalidLoginFaultMsg extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidLoginFaultMsg(String message) {
		super(message);
	}
}
