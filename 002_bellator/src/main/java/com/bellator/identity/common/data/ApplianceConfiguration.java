/*
 * Describes an appliance's full configuration as a bean of getter and setter pairs, mapped to XML
 * through ApplianceConfigurationAdapter. It covers networking, mail, NTP, SNMP, SSH, time, API
 * client address lists, and platform and update settings. A few properties have a getter but no
 * setter here, so through this interface they can only be read.
 */
package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.ApplianceConfigurationAdapter;

import java.net.InetAddress;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlJavaTypeAdapter(ApplianceConfigurationAdapter.class)
public interface ApplianceConfiguration
{
  /**
   * The one nested configuration object; the other properties are scalars, arrays or addresses.
   */
  BridgeConfiguration getBridgeConfiguration();
  void setBridgeConfiguration(BridgeConfiguration bridgeConfiguration);
  /**
   * Network settings are held as Strings, so their format is not checked through this interface.
   */
  String getDefaultGateway();
  void setDefaultGateway(String defaultGateway);
  String getDnsServers();
  void setDnsServers(String dnsServers);
  String getDomainSearchOrder();
  void setDomainSearchOrder(String domainSearchOrder);
  String getFqdn();
  void setFqdn(String fqdn);
  String getHostDuplex();
  void setHostDuplex(String hostDuplex);
  String getHostMTU();
  void setHostMTU(String hostMTU);
  String getHostName();
  void setHostName(String hostName);
  String getHostSpeed();
  void setHostSpeed(String hostSpeed);
  String getIpAddress();
  void setIpAddress(String ipAddress);
  /**
   * Marks this appliance as a manager; managerAddress is kept as a separate property.
   */
  boolean isManager();
  void setManager(boolean manager);
  String getManagerAddress();
  void setManagerAddress(String managerAddress);
  String getMailRelay();
  void setMailRelay(String mailRelay);
  /**
   * The one int among the mail settings; relay and default addresses are Strings.
   */
  int getMailPort();
  void setMailPort(int mailPort);
  void setDefaultFromEmail(String fromEmail);
  String getDefaultFromEmail();
  void setDefaultToEmail(String toEmail);
  String getDefaultToEmail();
  String getNatAddress();
  void setNatAddress(String natAddress);
  String getNetworkMask();
  void setNetworkMask(String networkMask);
  /**
   * Separate flags for whether NTP is enabled and whether it is supported; the two setters are set
   * independently.
   */
  boolean isNtpEnabled();
  boolean isNtpSupported();
  void setNtpSupported(boolean ntpSupported);
  void setNtpEnabled(boolean ntpEnabled);
  String getNtpServers();
  void setNtpServers(String ntpServers);
  String getSnmpCommunityString();
  void setSnmpCommunityString(String snmpCommunityString);
  String getSnmpContactInformation();
  void setSnmpContactInformation(String snmpContactInformation);
  boolean isSnmpEnabled();
  void setSnmpEnabled(boolean snmpEnabled);
  String getSnmpLocation();
  void setSnmpLocation(String snmpLocation);
  boolean isSsh();
  void setSsh(boolean sshEnabled);
  Date getSystemTime();
  void setSystemTime(Date systemTime);
  String getVersion();
  void setVersion(String version);
  String getTimeZone();
  void setTimeZone(String timezone);
  String getAuditTime();
  void setAuditTime(String auditTime);
  /**
   * Arrays of choices held beside the single hostSpeed and hostDuplex values chosen above.
   */
  String[] getHostSpeeds();
  void setHostSpeeds(String[] hostSpeeds);
  String[] getHostDuplexes();
  void setHostDuplexes(String[] hostDuplexes);
  /**
   * Held as an InetAddress rather than a String, unlike the other addresses apart from
   * hubIpAddress.
   */
  InetAddress getDatabaseIpAddress();
  void setDatabaseIpAddress(InetAddress databaseIpAddress);
  String getMentokTabName();
  void setMentokTabName(String mentokTabName);
  /**
   * Banner text and its enabled flag have no setters here.
   */
  String getLoginBannerText();
  boolean isLoginBannerTextEnabled();
  String getApiClientAddresses();
  void setApiClientAddresses(String apiClientAddresses);
  /**
   * Allow and deny address lists for API clients are stored as single Strings.
   */
  String getAuthApiClientWhitelistAddresses();
  void setAuthApiClientWhitelistAddresses(String whitelistAddresses);
  String getAuthApiClientBlacklistAddresses();
  void setAuthApiClientBlacklistAddresses(String blacklistAddresses);
  boolean isDisplayEula();
  void setDisplayEula(boolean displayEula);
  /**
   * Build date, hardware id and both collector flags are read-only here.
   */
  Date getBuildDate();
  String getHardwareId();
  boolean isCidCollector();
  boolean isNetworkCollector();
  boolean isFullStoryActive();
  void setFullStoryActive(boolean fullStoryActive);
  boolean isMetered();
  void setMetered(boolean metered);
  String getPlatform();
  void setPlatform(String platform);
  String getSoftwareUpdateSite();
  void setSoftwareUpdateSite(String softwareUpdateSite);
  InetAddress getHubIpAddress();
  void setHubIpAddress(InetAddress hubIpAddress);
  /**
   * Read-only here, with no matching setter.
   */
  boolean isCloud();
}
