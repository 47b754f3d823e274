package com.bellator.identity.common.data;

import java.util.Date;

import javax.xml.bind.annotation.XmlType;

/**
 * Message from Gateway indicating it has connected to the tse-identity
 * 
 */
@XmlType(name = "GatewayOnlineNotificationMessage")
public class GatewayOnlineNotificationMessage extends AbstractSignedGatewayNotificationMessage {
	//
	// The time the gateway started up.
	private Date startupTime;
	//
	// The version of the Gateway notifying the Management Server.
	private String version;
	// 
	// True if this Gateway is a CID collector-only, false if a network and/or CID collector.
	private boolean isCidCollector;
	// 
	// True if this Gateway is a network data collector,
	// false if only a CID data collector.
	private boolean isNetworkCollector;
	//
	// The key that the tse-identity should use when communicating with this Gateway.
	private String commsKey;
	/**
	 * Returns the commsKey.
	 * 
	 * @return String
	 */
	public String getCommsKey() {
		return commsKey;
	}
	/**
	 * Sets the commsKey.
	 * 
	 * @param commsKey
	 *				The commsKey to set
	 */
	public void setCommsKey(String commsKey) {
		// The key is stored as given. Nothing here checks it is set.
		this.commsKey = commsKey;
	}
	/**
	 * Returns the startupTime.
	 * 
	 * @return Date
	 */
	public Date getStartupTime() {
		return startupTime;
	}
	/**
	 * Sets the startupTime.
	 * 
	 * @param startupTime
	 *				The startupTime to set
	 */
	public void setStartupTime(Date startupTime) {
		// The Date is stored by reference, not copied, so later changes to it by the caller show
		// here.
		this.startupTime = startupTime;
	}
	/**
	 * Returns the version.
	 * 
	 * @return String
	 */
	public String getVersion() {
		return version;
	}
	/**
	 * Sets the version.
	 * 
	 * @param version
	 *				The version to set
	 */
	public void setVersion(String version) {
		this.version = version;
	}
	/**
	 * Returns the isCidCollector.
	 * @return boolean
	 */
	public boolean isIsCidCollector() {
		// The doubled "Is" makes the JavaBeans property name isCidCollector. JAXB binds the public
		// accessor pair under that name, so renaming the methods changes the XML element. Both
		// collector flags default to false.
		return isCidCollector;
	}
	/**
	 * Sets the isCidCollector.
	 * @param isCidCollector The isCidCollector to set
	 */
	public void setIsCidCollector(boolean isCidCollector) {
		this.isCidCollector = isCidCollector;
	}
	/**
	 * Returns the isNetworkCollector.
	 * @return boolean
	 */
	public boolean isIsNetworkCollector() {
		// Named like isIsCidCollector, so the bound property is isNetworkCollector.
		return isNetworkCollector;
	}
	/**
	 * Sets the isNetworkCollector.
	 * @param isNetworkCollector The isNetworkCollector to set
	 */
	public void setIsNetworkCollector(boolean isNetworkCollector) {
		this.isNetworkCollector = isNetworkCollector;
	}
}
