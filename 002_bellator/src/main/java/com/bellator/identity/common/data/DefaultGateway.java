/*
 * Models a gateway policy node and copies gateway settings from another node. It keeps a parsed
 * appliance status object and its JSON text in step through a per-instance Gson. Named network
 * interfaces (management, collector, CID and database) are looked up from the node's interface
 * set, falling back to the collector interface, and a CID callback address is stored as the DNS
 * name of a dedicated CID interface. Every constructor sets the node type to GATEWAY and builds
 * the Gson; constructors that take a source copy its values first.
 */
package com.bellator.identity.common.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.bellator.common.util.ObjectUtil;
import com.bellator.identity.common.data.gson.adapters.ApplianceComponentStatusV2ContainerGsonAdapter;
import com.bellator.identity.common.data.gson.adapters.ApplianceComponentStatusV2GsonAdapter;
import com.bellator.identity.common.data.gson.adapters.ApplianceStatusV2GsonAdapter;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashSet;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * An implementation of the Gateway interface defining the data used by the
 * gateway.
 *
 */
@XmlType(name = "GatewayType")
public class DefaultGateway extends DefaultNode implements Gateway,
		HealthStatusAware {

    /**
     * Only a genuine CID_IF gives an answer, because getCidInterface may return the COLLECT_IF
     * fallback. Without an interface named CID_IF this returns null.
     */
    @Override
    public String getCidCallbackAddress() {
        Interface cidIface = getCidInterface();
        if (cidIface != null
                && StringUtils.equals(cidIface.getName(), "CID_IF")) {
            return cidIface.getDnsName();
        }
        return null;
    }
    
    /**
     * With a CID_IF present, its DNS name is overwritten, even with null or empty, and nothing is
     * added. Otherwise a non-empty address adds a new CID_IF whose IP comes from the fallback
     * collector or management interface. For example, with only MGMT_IF present, a call adds
     * CID_IF holding the new DNS name and MGMT_IF's IP. A null or empty address with no CID_IF
     * changes nothing.
     */
    @Override
    public void setCidCallbackAddress(String cidCallbackAddress) {
        Interface cidIface = getCidInterface();
        // Starts true only for a non-empty address; an existing CID_IF clears it below.
        boolean createDedicatedCidIf = StringUtils.isNotEmpty(cidCallbackAddress);
        if (cidIface != null) {
            // The name cannot be null here, since getNamedInterface only returns interfaces whose
            // name matched a non-null string. A COLLECT_IF fallback falls through the switch and
            // still serves as the IP source.
            switch(cidIface.getName()) {
                case "CID_IF":
                    cidIface.setDnsName(cidCallbackAddress);
                    createDedicatedCidIf = false;
                    break;
            }
        } else {
            // No CID_IF and no COLLECT_IF exist here, so this is MGMT_IF or null.
            cidIface = getManagementInterface();
        }
        if (createDedicatedCidIf) {
            // the new interface takes its address from the interface found above
            Interface sourceIface = cidIface;
            cidIface = new DefaultInterface();
            cidIface.setName("CID_IF");
            cidIface.setDnsName(cidCallbackAddress);
            try {
                // IP preference: the source interface, then the local host, then the loopback
                // address if the local host name cannot be resolved.
                cidIface.setIpAddress(sourceIface != null ? sourceIface.getIpAddress() : InetAddress.getLocalHost());
            } catch (UnknownHostException e) {
                cidIface.setIpAddress(InetAddress.getLoopbackAddress());
            }
            // The interface set may be null on a new node, so it is created before the add.
            if (getInterfaces() == null) {
                setInterfaces(new HashSet<Interface>());
            }
            getInterfaces().add(cidIface);
        }
    }
    
    @Override
    public boolean isCollectNetworkData() {
        return collectNetworkData;
    }
    
    @Override
    public void setCollectNetworkData(boolean collectNetworkData) {
        this.collectNetworkData = collectNetworkData;
    }
    
    @Override
    public boolean isCollectCidData() {
        return collectCidData;
    }
    
    @Override
    public void setCollectCidData(boolean collectCidData) {
        this.collectCidData = collectCidData;
    }

    @Override
    public Date getLastAuditRecordTime() {
        return lastAuditRecordTime;
    }

    @Override
    public void setLastAuditRecordTime(Date lastAuditRecordTime) {
        this.lastAuditRecordTime = lastAuditRecordTime;
    }
    
	@Override
    public String getSoftwareVersion() {
        return softwareVersion;
    }

    @Override
    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    @Override
    public Date getLastStatusUpdateTime() {
        return lastStatusUpdateTime;
    }

    @Override
    public void setLastStatusUpdateTime(Date lastStatusUpdateTime) {
        this.lastStatusUpdateTime = lastStatusUpdateTime;
    }

    @Override
    public String getLastStatusUpdateSummary() {
        return lastStatusUpdateSummary;
    }

    @Override
    public void setLastStatusUpdateSummary(String lastStatusUpdateSummary) {
        this.lastStatusUpdateSummary = lastStatusUpdateSummary;
    }

    @Override
    public ApplianceStatusV2 getLastStatusUpdateDetails() {
        return lastStatusUpdateDetails;
    }

    /**
     * Keeps the JSON form in step. Gson writes a null object as the text "null".
     */
    @Override
    public void setLastStatusUpdateDetails(ApplianceStatusV2 lastStatusUpdateDetails) {
        this.lastStatusUpdateDetails = lastStatusUpdateDetails;
        lastStatusUpdateDetailsJson = this.gson.toJson(lastStatusUpdateDetails);
    }
    
    @Override
    public String getLastStatusUpdateDetailsJson() {
        return lastStatusUpdateDetailsJson;
    }
    
    /**
     * Parses back into a DefaultApplianceStatusV2, using the adapters registered in initGson.
     */
    @Override
    public void setLastStatusUpdateDetailsJson(String lastStatusUpdateDetailsJson) {
        this.lastStatusUpdateDetailsJson = lastStatusUpdateDetailsJson;
        lastStatusUpdateDetails = this.gson.fromJson(lastStatusUpdateDetailsJson, DefaultApplianceStatusV2.class);
    }

    /*
	 * The authentication for the database
	 */
	private String dbPass;
	private int dbPort;

	/**
	 * Built by initGson in every constructor; transient so it takes no part in serialization or in
	 * the reflection hash.
	 */
	private transient Gson gson;
    private transient BridgeConfiguration bridgeConfiguration;
	private Date lastPolicyUpdateTime;
	private transient HealthStatus healthStatus;
	private String dnsServerAddressString;

	/*
	 * The network domain name of the gateway
	 */
	private String networkDomain;

	/*
	 * The address of the network NTP server
	 */
	private String ntpServer;
	private String snmpCommunityString;
	private String snmpContactInformation;
	private String snmpLocation;
	private boolean snmpEnabled;
	/**
	 * Backs the high-availability flag; setHighAvailability also pushes it to the bridge
	 * configuration.
	 */
	private boolean stpEnabled;
	private int snmpPort;
	private int snmpProtocol;
	private TrustedNetwork trustedNetwork;
	private String softwareVersion;
	private Date lastStatusUpdateTime;
	private String lastStatusUpdateSummary;
	/**
	 * Both status forms are transient and are changed together through their setters, so setting
	 * one always replaces the other.
	 */
	private transient ApplianceStatusV2 lastStatusUpdateDetails;
	private transient String lastStatusUpdateDetailsJson;
	private Date lastAuditRecordTime;
	private boolean collectNetworkData;
	private boolean collectCidData;
    
    /**
     * Adapters are registered for both the interface types and their Default implementations, so
     * values declared either way go through the same custom conversion.
     */
    private void initGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setPrettyPrinting();
        gsonBuilder.registerTypeAdapter(ApplianceComponentStatusV2.class, new ApplianceComponentStatusV2GsonAdapter());
        gsonBuilder.registerTypeAdapter(ApplianceComponentStatusV2Container.class, new ApplianceComponentStatusV2ContainerGsonAdapter());
        gsonBuilder.registerTypeAdapter(ApplianceStatusV2.class, new ApplianceStatusV2GsonAdapter());
        gsonBuilder.registerTypeAdapter(DefaultApplianceComponentStatusV2.class, new ApplianceComponentStatusV2GsonAdapter());
        gsonBuilder.registerTypeAdapter(DefaultApplianceStatusV2.class, new ApplianceStatusV2GsonAdapter());
        gson = gsonBuilder.create();
    }

    public DefaultGateway(Gateway g) {
        this(g, false);
    }

	/**
	 * setValues runs before initGson; this is fine because setValues does not touch the
	 * status-detail setters that need gson.
	 */
	public DefaultGateway(Gateway g, boolean resetOwnedObjects) {
		setType(PolicyNodeType.GATEWAY);
		setValues(g, resetOwnedObjects);
		initGson();
	}

	public DefaultGateway(PolicyNode g) {
        this(g, false);
    }

    public DefaultGateway(PolicyNode g, boolean resetOwnedObjects) {
        setType(PolicyNodeType.GATEWAY);
        setValues(g, resetOwnedObjects);
        initGson();
    }

    public DefaultGateway() {
		setType(PolicyNodeType.GATEWAY);
		initGson();
	}

	/**
	 * Test for equality with another Gateway.
	 *
	 * @param obj
	 *            The object to test
	 * @return True if obj is an instance of Gateway and the values are equal,
	 *         false otherwise
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof Gateway)) {
			return false;
		}

		Gateway server = (Gateway) obj;

		// Interfaces and other node data are compared through super.equals. SNMP port and
		// protocol, and the CID callback address, take no part here.
		return super.equals(obj)
				&& ObjectUtil.equals(getTrustedNetwork(),
						server.getTrustedNetwork())
				&& ObjectUtil.equals(getPolicyLastUpdate(),
						server.getPolicyLastUpdate())
				&& ObjectUtil.equals(getNetworkDomain(),
						server.getNetworkDomain())
				&& ObjectUtil.equals(getDnsServerAddress(),
						server.getDnsServerAddress())
				&& ObjectUtil.equals(getNtpServer(), server.getNtpServer())
                && ObjectUtil.equals(getDatabasePassword(),
                        server.getDatabasePassword())
                && getDatabasePort() == server.getDatabasePort()
                && ObjectUtil.equals(getBridgeConfiguration(),
                        server.getBridgeConfiguration())
                && isHighAvailability() == server.isHighAvailability()
                && isSnmpEnabled() == server.isSnmpEnabled()
				&& ObjectUtil.equals(getSoftwareVersion(),
						server.getSoftwareVersion())
				&& ObjectUtil.equals(getLastStatusUpdateTime(),
						server.getLastStatusUpdateTime())
				&& ObjectUtil.equals(getLastStatusUpdateSummary(),
						server.getLastStatusUpdateSummary())
				&& ObjectUtil.equals(getLastStatusUpdateDetails(),
						server.getLastStatusUpdateDetails())
				&& ObjectUtil.equals(getSnmpCommunityString(),
						server.getSnmpCommunityString())
				&& ObjectUtil.equals(getLastAuditRecordTime(),
						server.getLastAuditRecordTime())
				&& ObjectUtil.equals(getSnmpLocation(),
						server.getSnmpLocation())
				&& ObjectUtil.equals(getSnmpContactInformation(),
						server.getSnmpContactInformation())
				&& isCollectCidData() == server.isCollectCidData()
				&& isCollectNetworkData() == server.isCollectNetworkData();
	}

	@Override
	@XmlAnyElement(lax = true)
	public TrustedNetwork getTrustedNetwork() {
		return trustedNetwork;
	}

	@Override
	public void setTrustedNetwork(TrustedNetwork trustedNetwork) {
        this.trustedNetwork = trustedNetwork;
	}

    @Override
    public BridgeConfiguration getBridgeConfiguration() {
        return bridgeConfiguration;
    }

	@Override
	public String getDatabasePassword() {
		return dbPass;
	}

	@Override
	public int getDatabasePort() {
		return dbPort;
	}

    @Override
    public String getDnsServerAddress() {
        return dnsServerAddressString;
    }

    @Override
	public String getNetworkDomain() {
		return networkDomain;
	}

    @Override
    public HealthStatus getHealthStatus() {
        return healthStatus;
    }

	@Override
	public String getNtpServer() {
		return ntpServer;
	}

	@Override
	public Date getPolicyLastUpdate() {
		return lastPolicyUpdateTime;
	}

	@Override
	public String getSnmpCommunityString() {
		return snmpCommunityString;
	}

	@Override
	public String getSnmpContactInformation() {
		return snmpContactInformation;
	}

	@Override
	public String getSnmpLocation() {
		return snmpLocation;
	}

	@Override
	public int getSnmpPort() {
		return snmpPort;
	}

	@Override
	public int getSnmpProtocol() {
		return snmpProtocol;
	}

	/**
	 * Reflection hash over the non-transient fields of this class and its superclasses, so
	 * transient bridgeConfiguration, healthStatus and status details do not affect it.
	 */
	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

    @Override
    public boolean isHighAvailability() {
        return stpEnabled;
    }

	@Override
	public boolean isSnmpEnabled() {
		return snmpEnabled;
	}

	public void setBridgeConfiguration(BridgeConfiguration bridgeConfiguration) {
		this.bridgeConfiguration = bridgeConfiguration;
	}

	@Override
	public void setDatabasePassword(String dbPass) {
		this.dbPass = dbPass;
	}

	@Override
	public void setDatabasePort(int dbPort) {
		this.dbPort = dbPort;
	}

    @Override
	public void setDnsServerAddress(String address) {
	    this.dnsServerAddressString = address;
	}

    @Override
	public void setNetworkDomain(String networkDomain) {
		this.networkDomain = networkDomain;
	}

    @Override
    public void setHealthStatus(HealthStatus healthStatus) {
        this.healthStatus = healthStatus;
    }

	/**
	 * Updates the bridge configuration currently held, if any, so setting it after this call
	 * leaves the new configuration's own STP flag in place.
	 */
	public void setHighAvailability(boolean enabled) {
		stpEnabled = enabled;
		if (getBridgeConfiguration() != null) {
			getBridgeConfiguration().setStpEnabled(enabled);
		}
	}

	@Override
	public void setNtpServer(String ntpServer) {
		this.ntpServer = ntpServer;
	}

	public void setPolicyLastUpdate(Date lastUpdate) {
		this.lastPolicyUpdateTime = lastUpdate;
	}

	public void setSnmpCommunityString(String snmpCommunityString) {
		this.snmpCommunityString = snmpCommunityString;
	}

	public void setSnmpContactInformation(String snmpContactInformation) {
		this.snmpContactInformation = snmpContactInformation;
	}

	public void setSnmpEnabled(boolean enabled) {
		snmpEnabled = enabled;
	}

	public void setSnmpLocation(String snmpLocation) {
		this.snmpLocation = snmpLocation;
	}

	public void setSnmpPort(int snmpPort) {
		this.snmpPort = snmpPort;
	}

	public void setSnmpProtocol(int snmpProtocol) {
		this.snmpProtocol = snmpProtocol;
	}

	/**
	 * The node type is set again after super.setValues so the copy stays a GATEWAY. Fields come
	 * only from a Gateway source; software version and the status-update fields are left as they
	 * were.
	 */
	@Override
	public void setValues(DataObject g, boolean resetOwnedObjects) {
		super.setValues(g, resetOwnedObjects);
		setType(PolicyNodeType.GATEWAY);

		if (g instanceof Gateway) {
			// The date is cloned so a change to the source's Date object does not reach this one.
			setPolicyLastUpdate(((Gateway) g).getPolicyLastUpdate() != null ? (Date) ((Gateway) g)
					.getPolicyLastUpdate().clone() : null);
			setDomain(((Gateway) g).getDomain());
            setDnsServerAddress(((Gateway) g).getDnsServerAddress());
			setNtpServer(((Gateway) g).getNtpServer());
			// Runs before the bridge configuration is replaced, so the clone below keeps the
			// source's own STP flag rather than this value.
			setHighAvailability(((Gateway) g).isHighAvailability());
			setDatabasePassword(((Gateway) g).getDatabasePassword());
			setDatabasePort(((Gateway) g).getDatabasePort());

			// Both clones share one try: if the trusted network clone throws, the bridge
			// configuration is not copied either.
			try {
				setTrustedNetwork(((Gateway) g).getTrustedNetwork() != null ? (TrustedNetwork) ((Gateway) g)
						.getTrustedNetwork().clone()
						: null);
				setBridgeConfiguration(((Gateway) g).getBridgeConfiguration() != null ? (BridgeConfiguration) ((Gateway) g)
						.getBridgeConfiguration().clone()
						: null);
			} catch (CloneNotSupportedException e) {
				// should never happen
			}
			setSnmpEnabled(((Gateway) g).isSnmpEnabled());
			setSnmpCommunityString(((Gateway) g).getSnmpCommunityString());
			setSnmpLocation(((Gateway) g).getSnmpLocation());
			setSnmpContactInformation(((Gateway) g).getSnmpContactInformation());
			setSnmpPort(((Gateway) g).getSnmpPort());
			setSnmpProtocol(((Gateway) g).getSnmpProtocol());
			setLastAuditRecordTime(((Gateway) g).getLastAuditRecordTime());
			setCollectCidData(((Gateway) g).isCollectCidData());
			setCollectNetworkData(((Gateway) g).isCollectNetworkData());
			// Runs last, against whatever interface set this node holds at this point, so any
			// CID_IF it creates or updates sits in that set.
			setCidCallbackAddress(((Gateway) g).getCidCallbackAddress());
		}
	}

	/**
	 * Replaces only the first element of the parent's audit values with the localized gateway
	 * label; the rest stay as the parent built them.
	 */
	@Override
	protected Object[] getAuditMessageValues() {
		Object[] values = super.getAuditMessageValues();
		values[0] = Strings.getString("Common.Gateway.Name");
		return values;
	}

	/**
	 * Returns the first interface with exactly this name and stops at it. Failing that it returns
	 * the first COLLECT_IF seen, or null when there are no interfaces or neither matches. For
	 * example, with {COLLECT_IF, DB_IF}, a request for MGMT_IF returns COLLECT_IF, while a request
	 * for DB_IF returns DB_IF.
	 */
	private Interface getNamedInterface(String name) {
		Interface iface = null;
		if (getInterfaces() != null) {
			for (Interface gwIf : getInterfaces()) {
				if (StringUtils.equals(name, gwIf.getName())) {
					/*
					 * found explicitly named interface
					 */
					iface = gwIf;
					break;
				} else if (iface == null && StringUtils.equals("COLLECT_IF", gwIf.getName())) {
					/*
					 * we prefer an explicitly named interface but if it's not found
					 * and we find the collect interface we'll use it
					 */
					iface = gwIf;
				}
			}
		}
		return iface;
	}
	
	@Override
	public Interface getManagementInterface() {
		return getNamedInterface("MGMT_IF");
	}
	

	@Override
	public Interface getCollectorInterface() {
		return getNamedInterface("COLLECT_IF");
	}
	
	/**
	 * Can return COLLECT_IF when no CID_IF exists, which is why the callback methods check the
	 * returned name.
	 */
	@Override
	public Interface getCidInterface() {
		return getNamedInterface("CID_IF");
	}
	
	@Override
	public Interface getDatabaseInterface() {
		return getNamedInterface("DB_IF");
	}
	
}
