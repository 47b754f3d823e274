/*
 * An event describing one discovered service: its port type QName, its scope, its address string,
 * and a flag marking a removal rather than an addition.
 */
package com.bellator.identity.imanager.backend.event;

import java.util.EventObject;

import javax.xml.namespace.QName;

public class WebServiceDiscoveryEvent extends EventObject {

	private QName portType;
	private String scope;
	private String xAddr;
	private boolean isRemove;

	public QName getPortType() {
		return portType;
	}

	public String getScope() {
		return scope;
	}

	public String getXAddr() {
		return xAddr;
	}

	public boolean isRemove() {
		return isRemove;
	}

	/**
	 * Values are stored exactly as given, with no null checks, and no setters can change them
	 * later.
	 */
	public WebServiceDiscoveryEvent(Object src, QName portType, String scope, String xAddr, boolean isRemove) {
		super(src);
		this.portType = portType;
		this.scope = scope;
		this.xAddr = xAddr;
		this.isRemove = isRemove;
	}

}
