package com.bellator.identity.common.data;

import com.bellator.common.annotations.Versioned;
import com.bellator.identity.common.data.jaxb.adapters.GatewayAdapter;

import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Gateway that provides network access services.
 */
@XmlJavaTypeAdapter(GatewayAdapter.class)
@Versioned
public interface Gateway extends Node, PolicyKnowledgable, SnmpDevice, BridgeDevice, HealthStatusAware {
	/**
	 * Interface alias to indicate the interface is a management interface
	 */
	public static final String MANAGEMENT_INTERFACE_ALIAS = "MGMT_IF";
	//
	// Interface alias to indicate the interface is the collector interface
	public static final String COLLECTOR_INTERFACE_ALIAS = "COLLECT_IF";
	//
	// Interface alias to indicate the interface is the CID interface
	public static final String CID_INTERFACE_ALIAS = "CID_IF";
	/**
	 * Alias for the database interface, alongside the management, collector and CID aliases above.
	 */
	public static final String DATABASE_INTERFACE_ALIAS = "DB_IF";
	/**
	 * Returns the dnsServerAddress.
	 * 
	 * @return String
	 */
	@Deprecated
	public String getDnsServerAddress();
	/**
	 * Returns the domain name for this gateway.
	 * 
	 * @return String
	 */
	@Deprecated
	public String getNetworkDomain();
	/**
	 * Returns the ntpServer.
	 * 
	 * @return String
	 */
	@Deprecated
	public String getNtpServer();
	/**
	 * Sets the dnsServerAddress.
	 * 
	 * @param dnsServerAddress
	 */
	@Deprecated
	public void setDnsServerAddress(String dnsServerAddress);
	/**
	 * Sets the domain name for the gateway
	 * 
	 * @param networkDomain
	 */
	@Deprecated
	public void setNetworkDomain(String networkDomain);
	/**
	 * Sets the ntpServer.
	 * 
	 * @param ntpServer
	 */
	@Deprecated
	public void setNtpServer(String ntpServer);
	/**
	 * Returns the trustedNetwork.
	 * 
	 * @return TrustedNetwork
	 */
	public TrustedNetwork getTrustedNetwork();
	/**
	 * Sets the trustedNetwork.
	 * 
	 * @param trustedNetwork
	 */
	public void setTrustedNetwork(TrustedNetwork trustedNetwork);
	/**
	 * Returns the softwareVersion.
	 * 
	 * @return String 
	 */
	public String getSoftwareVersion();
	/**
	 * Sets the softwareVersion.
	 * 
	 * @param softwareVersion
	 */
	public void setSoftwareVersion(String softwareVersion);
	/**
	 * Returns the time this gateway last sent a status update.
	 * @return Date
	 */
	public Date getLastStatusUpdateTime();
	/**
	 * Sets the time this gateway last sent a status update.
	 * @param lastStatusUpdateTime The lastStatusUpdateTime to set
	 */
	public void setLastStatusUpdateTime(Date lastStatusUpdateTime);
	/**
	 * If this Gateway is unhealthy, returns a string describing the problems;
	 * else returns null.
	 * @return String
	 */
	public String getLastStatusUpdateSummary();
	/**
	 * If this Gateway is unhealthy, sets a string describing the problems.
	 * @param lastStatusUpdateSummary The lastStatusUpdateSummary to set
	 */
	public void setLastStatusUpdateSummary(String lastStatusUpdateSummary);
	/**
	 * If this Gateway is unhealthy, returns the current status of the Gateway; otherwise,
	 * returns null.
	 * @return ApplianceStatusV2
	 */
	public ApplianceStatusV2 getLastStatusUpdateDetails();
	/**
	 * Sets the Gateway status if this Gateway is unhealthy.
	 * @param lastStatusUpdateDetails The lastStatusUpdateDetails to set
	 */
	public void setLastStatusUpdateDetails(ApplianceStatusV2 lastStatusUpdateDetails);
	/**
	 * Returns the lastStatusUpdateDetailsJson.
	 * @return String
	 */
	public String getLastStatusUpdateDetailsJson();
	/**
	 * Sets the lastStatusUpdateDetailsJson.
	 * @param lastStatusUpdateDetailsJson The lastStatusUpdateDetailsJson to set
	 */
	public void setLastStatusUpdateDetailsJson(String lastStatusUpdateDetailsJson);
	/**
	 * Returns the last time an audit record was received from this Gateway.
	 * @return Date
	 */
	public Date getLastAuditRecordTime();
	/**
	 * Sets the last time an audit record was received from this Gateway.
	 * @param lastAuditRecordTime The lastAuditRecordTime to set
	 */
	public void setLastAuditRecordTime(Date lastAuditRecordTime);
	/**
	 * Network and CID data collection are set by separate flags, so a gateway can have either,
	 * both or neither.
	 */
	public boolean isCollectNetworkData();
	public void setCollectNetworkData(boolean collectNetworkData);
	public boolean isCollectCidData();
	public void setCollectCidData(boolean collectCidData);
	/**
	 * The collector, CID and database interfaces each have only a getter here, with no matching
	 * setter on this interface.
	 */
	public Interface getCollectorInterface();
	public Interface getCidInterface();
	public Interface getDatabaseInterface();
	/**
	 * The address the CID collector is called back on: the DNS name of the dedicated CID
	 * interface, or null when there is none.
	 */
	public String getCidCallbackAddress();
	/**
	 * Sets the address at which the CID interface is called back; stored as the DNS name of the
	 * gateway's CID_IF interface.
	 */
	public void setCidCallbackAddress(String cidCallbackAddress);
	/**
	 * The database port and password accessors are deprecated, like the DNS, domain and NTP
	 * accessors above. Implementations must still provide them while they remain on this
	 * interface.
	 */
	@Deprecated
	public void setDatabasePort(int databasePort);
	@Deprecated
	public int getDatabasePort();
	/**
	 * The password passes through this interface as a plain String.
	 */
	@Deprecated
	public void setDatabasePassword(String databasePassword);
	@Deprecated
	public String getDatabasePassword();
}
