/*
 * Asynchronous status for a policy update that can also name the Gateway it concerns. Each
 * constructor passes status, message and trace on to AbstractAsynchronousStatus.
 */
package com.bellator.identity.common.data;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "PolicyUpdateStatusType")
public class PolicyUpdateStatus extends AbstractAsynchronousStatus {
	private Gateway gateway;
	
	public PolicyUpdateStatus() {
		super(100);
	}
	
	/**
	 * Copies the status code, message and trace from a DefaultStatus; the gateway stays null. A
	 * null argument throws NullPointerException.
	 */
	public PolicyUpdateStatus(DefaultStatus status) {
		super(status.getStatus(), status.getMessage(), status.getTrace());
	}
	
	public PolicyUpdateStatus(int status) {
		super(status);
	}
	
	public PolicyUpdateStatus(int status, String output) {
		super(status, output);
	}
	
	public PolicyUpdateStatus(int status, String output, String trace) {
		super(status, output, trace);
	}
	
	public Gateway getGateway() {
		return gateway;
	}
	public void setGateway(Gateway gateway) {
		this.gateway = gateway;
	}

}
