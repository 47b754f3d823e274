package com.bellator.identity.imanager.backend.server.registration.discovery;

import com.bellator.common.logging.LoggingObject;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * We define a class to handle the parsing of the reports from the discovery substrate.
 */
public class DiscoveryXmlHandler extends DefaultHandler {

  // --------------------------------------------------------------- Constants
  private static final LoggingObject LOG = LoggingObject
          .createLog(DiscoveryXmlHandler.class);

  // --------------------------------------------------------- Member Variables
  private StringBuffer textBuffer = null;

  private String hardwareInfo;

  private Set<InetAddress> ipAddresses;

  private String hostname;

  private String vmInfo;

  // -------------------------------------------------------------- Properties
  /**
   * @return the hardwareInfo
   */
  public String getHardwareInfo() {
    return hardwareInfo;
  }

  /**
   * @return the ipAddresses
   */
  public Set<InetAddress> getIpAddresses() {
    return ipAddresses;
  }

  /**
   * @return the hostname
   */
  public String getHostname() {
    return hostname;
  }
  
  /**
   * @return the vmInfo
   */
  public String getVmInfo() {
    return vmInfo;
  }

  // ----------------------------------------------------- DefaultHandler Methods
  /**
   * Receive notification of character data inside an element.
   */
  @Override
  public void characters(char ch[], int start, int length) throws SAXException {
    textBuffer.append(ch, start, length);

  }

  /**
   * Receive notification of the end of an element.
   */
  @Override
  public void endElement(String uri, String localName, String name)
          throws SAXException {
    if ("HWInfo".equals(localName)) {
      hardwareInfo = textBuffer.toString().trim();
    } else if ("hostname".equals(localName)) {
    	hostname = textBuffer.toString().trim();
    	
    } else if ("VMInfo".equals(localName)) {
      vmInfo = textBuffer.toString().trim();
    } else if ("ips".equals(localName)) {
      String[] ipArray = textBuffer.toString().trim().split(":");
      ipAddresses = new HashSet<InetAddress>(ipArray.length);
      for (String ip : ipArray) {
        try {
          ipAddresses.add(InetAddress.getByName(ip));
        } catch (UnknownHostException e) {
          LOG.warn("Invalid IP address: " + ip, e);
        }
      }
    }
  }

  /**
   * Receive notification of the beginning of an element.
   */
  @Override
  public void startElement(String uri, String localName, String name,
          Attributes attributes) throws SAXException {
    textBuffer = new StringBuffer();

  }
}
