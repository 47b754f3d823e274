/*
 * Records a trusted network together with a Date for the snapshot. The network is mapped as a lax
 * any-element, so JAXB picks its class by element name.
 */
package com.bellator.identity.common.data;

import java.util.Date;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "PolicySnapshotType")
public class PolicySnapshot {
	private TrustedNetwork trustedNetwork;
	private Date snapshotTime;
	
	@XmlAnyElement(lax = true)
	public TrustedNetwork getTrustedNetwork() {
		return trustedNetwork;
	}
	public void setTrustedNetwork(TrustedNetwork trustedNetwork) {
		this.trustedNetwork = trustedNetwork;
	}
	public Date getSnapshotTime() {
		return snapshotTime;
	}
	public void setSnapshotTime(Date snapshotTime) {
		this.snapshotTime = snapshotTime;
	}
}
