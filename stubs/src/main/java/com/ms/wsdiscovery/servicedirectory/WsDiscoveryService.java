// Stand-in for the WS-Discovery library's service description (no registry serves that library):
// one published service, described by its port type, scope and transport address (XAddr), with
// the endpoint address it is announced under.
package com.ms.wsdiscovery.servicedirectory;

import java.util.Objects;
import java.util.UUID;

import javax.xml.namespace.QName;

public class WsDiscoveryService {

	private final QName portType;
	private final String scope;
	private final String xAddr;
	private final String endpointAddress = "urn:uuid:" + UUID.randomUUID();

	public WsDiscoveryService(QName portType, String scope, String xAddr) {
		this.portType = portType;
		this.scope = scope;
		this.xAddr = xAddr;
	}

	public QName getPortType() {
		return portType;
	}

	public String getScope() {
		return scope;
	}

	public String getXAddr() {
		return xAddr;
	}

	public String getEndpointAddress() {
		return endpointAddress;
	}

	/**
	 * Two descriptions of the same port type, scope and address are the same service, so a
	 * service can be withdrawn with a description built anew.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof WsDiscoveryService)) {
			return false;
		}
		WsDiscoveryService other = (WsDiscoveryService) o;
		return Objects.equals(portType, other.portType) && Objects.equals(scope, other.scope)
				&& Objects.equals(xAddr, other.xAddr);
	}

	@Override
	public int hashCode() {
		return Objects.hash(portType, scope, xAddr);
	}

	@Override
	public String toString() {
		return "WsDiscoveryService[portType=" + portType + ", scope=" + scope + ", xAddr=" + xAddr
				+ ", endpoint=" + endpointAddress + "]";
	}
}
