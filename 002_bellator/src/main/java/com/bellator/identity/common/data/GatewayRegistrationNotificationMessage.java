/*
 * A JAXB-bound data object that carries a gateway's registration details. These are its own
 * identity (host name, IP address, version and hardware identifier), the network it is being
 * admitted to, an admin name and password, two collection flags, and an address and host name each
 * for the management, CID and database endpoints. It adds these to what
 * AbstractGatewayNotificationMessage already holds. The class has only plain getters and setters,
 * with no validation, defaulting or cross-checking. Each InetAddress property is marshalled
 * through InetAddressAdapter, declared on its getter.
 */
package com.bellator.identity.common.data;

import com.bellator.common.net.jaxb.adapters.InetAddressAdapter;

import java.net.InetAddress;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The XmlType name fixes the schema type name used in the XML, so renaming the Java class does not
 * change what is written on the wire.
 */
@XmlType (
name="GatewayRegistrationNotificationMessage"
)
public class GatewayRegistrationNotificationMessage
    extends AbstractGatewayNotificationMessage
{

  // Set independently of ipAddress; nothing in this class keeps the host name and the address
  // consistent with each other.
  private String hostname;


  private InetAddress ipAddress;


  /**
   * The gateway version number.
   */
  private String version;


  /**
   * The name of the trusted network the gateway is being admitted to.
   */
  private String trustedNetworkName;


  /**
   * The name of an admin user who may administer the gateway.
   */
  private String adminName;


  /**
   * The password for the admin user who may administer the gateway.
   */
  private String adminPass;


  /**
   * The hardware identifier submitted by the gateway.
   */
  private String hardwareIdentifier;


  // Read through isCollectCidData, not a get method; as a primitive it stays false whenever the
  // incoming XML leaves it out.
  private boolean collectCidData;

  // Like collectCidData, this is false unless a setter call or unmarshalled XML sets it.
  private boolean collectNetworkData;


  // Each endpoint below is an address paired with a host name, stored separately; either may be
  // null, and neither is derived from the other.
  private InetAddress managementAddress;
  private String      managementHostName;

  private InetAddress cidAddress;
  private String      cidHostName;

  private InetAddress databaseAddress;
  private String      databaseHostName;

  // A JAXB annotation on the getter applies to the whole property, so the matching setter needs no
  // adapter of its own; the other InetAddress getters use the same pattern.
  @XmlJavaTypeAdapter(InetAddressAdapter.class)
  public InetAddress getManagementAddress()
  {
    return managementAddress;
  }

  public void setManagementAddress(InetAddress managementAddress)
  {
    this.managementAddress = managementAddress;
  }

  @XmlJavaTypeAdapter(InetAddressAdapter.class)
  public InetAddress getCidAddress()
  {
    return cidAddress;
  }

  public void setCidAddress(InetAddress cidAddress)
  {
    this.cidAddress = cidAddress;
  }

  @XmlJavaTypeAdapter(InetAddressAdapter.class)
  public InetAddress getDatabaseAddress()
  {
    return databaseAddress;
  }

  public void setDatabaseAddress(InetAddress databaseAddress)
  {
    this.databaseAddress = databaseAddress;
  }

  public boolean isCollectCidData()
  {
    return collectCidData;
  }

  public void setCollectCidData(boolean collectCidData)
  {
    this.collectCidData = collectCidData;
  }

  public boolean isCollectNetworkData()
  {
    return collectNetworkData;
  }

  public void setCollectNetworkData(boolean collectNetworkData)
  {
    this.collectNetworkData = collectNetworkData;
  }

  public String getAdminName()
  {
    return adminName;
  }

  public void setAdminName(String adminName)
  {
    this.adminName = adminName;
  }

  public String getAdminPass()
  {
    return adminPass;
  }

  public void setAdminPass(String adminPass)
  {
    this.adminPass = adminPass;
  }

  public String getTrustedNetworkName()
  {
    return trustedNetworkName;
  }

  public void setTrustedNetworkName(String trustedNetworkName)
  {
    this.trustedNetworkName = trustedNetworkName;
  }

  public String getVersion()
  {
    return version;
  }

  public void setVersion(String version)
  {
    this.version = version;
  }

  public String getHostname()
  {
    return hostname;
  }

  public void setHostname(String hostname)
  {
    this.hostname = hostname;
  }

  @XmlJavaTypeAdapter(InetAddressAdapter.class)
  public InetAddress getIpAddress()
  {
    return ipAddress;
  }

  public void setIpAddress(InetAddress ipAddress)
  {
    this.ipAddress = ipAddress;
  }

  public String getHardwareIdentifier()
  {
    return hardwareIdentifier;
  }

  public void setHardwareIdentifier(String hardwareIdentifier)
  {
    this.hardwareIdentifier = hardwareIdentifier;
  }

  public String getManagementHostName()
  {
    return managementHostName;
  }

  public void setManagementHostName(String managementHostName)
  {
    this.managementHostName = managementHostName;
  }

  public String getCidHostName()
  {
    return cidHostName;
  }

  public void setCidHostName(String cidHostName)
  {
    this.cidHostName = cidHostName;
  }

  public String getDatabaseHostName()
  {
    return databaseHostName;
  }

  public void setDatabaseHostName(String databaseHostName)
  {
    this.databaseHostName = databaseHostName;
  }
}
