/*
 * Bundles a trusted network, a User and a health-check flag into one serializable policy update.
 * The network is mapped as a lax any-element, so JAXB picks its class by the element name.
 */
package com.bellator.identity.common.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "PolicyUpdateDescriptorType")
public class PolicyUpdateDescriptor implements Serializable {
	private TrustedNetwork trustedNetwork;
	private User user;
	private boolean checkHealth;
	
	@XmlAnyElement(lax = true)
	public TrustedNetwork getTrustedNetwork() {
		return trustedNetwork;
	}
	public void setTrustedNetwork(TrustedNetwork trustedNetwork) {
		this.trustedNetwork = trustedNetwork;
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public boolean isCheckHealth() {
		return checkHealth;
	}
	public void setCheckHealth(boolean checkHealth) {
		this.checkHealth = checkHealth;
	}

}
