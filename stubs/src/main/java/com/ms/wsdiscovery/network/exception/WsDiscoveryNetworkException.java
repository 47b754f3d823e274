// Stand-in for the WS-Discovery library's network exception (no registry serves that library):
// raised when the discovery server cannot open or use its multicast socket.
package com.ms.wsdiscovery.network.exception;

public class WsDiscoveryNetworkException extends Exception {

	private static final long serialVersionUID = 1L;

	public WsDiscoveryNetworkException(String message, Throwable cause) {
		super(message, cause);
	}
}
