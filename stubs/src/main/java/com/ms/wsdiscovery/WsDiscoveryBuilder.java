// Stand-in for the WS-Discovery library's factory (no registry serves that library): makes the
// discovery server and the service descriptions it announces.
package com.ms.wsdiscovery;

import com.ms.wsdiscovery.servicedirectory.WsDiscoveryService;

import javax.xml.namespace.QName;

public final class WsDiscoveryBuilder {

	private WsDiscoveryBuilder() {
	}

	public static WsDiscoveryServer createServer() {
		return new WsDiscoveryServer();
	}

	public static WsDiscoveryService createService(QName portType, String scope, String xAddr) {
		return new WsDiscoveryService(portType, scope, xAddr);
	}
}
