// Stand-in: replaces the vSphere Web Services SDK (vim25) service class that no registry serves.
// Written from its caller (the vc2x reader in 026_backend): it hands out ports that also act as
// javax.xml.ws.BindingProvider, whose request context carries the endpoint address.
package com.vmware.vim25;

import java.lang.reflect.Proxy;

import javax.xml.ws.BindingProvider;

public class VimService {

	/**
	 * A new port with its own request context and session.
	 */
	public VimPortType getVimPort() {
		return (VimPortType) Proxy.newProxyInstance(VimPortType.class.getClassLoader(),
				new Class<?>[] {VimPortType.class, BindingProvider.class}, new VimHttpPort());
	}
}
