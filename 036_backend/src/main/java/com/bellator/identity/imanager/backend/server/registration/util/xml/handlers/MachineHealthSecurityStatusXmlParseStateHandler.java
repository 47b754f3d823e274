/*
 * Parses the security part of machine health in two nested states. In
 * IN_STATS_MACHINE_HEALTH_SECURITY_STATUS, end tags set string fields of the report's
 * SecurityStatus, and closing "security" returns to IN_STATS_MACHINE_HEALTH. A "diskEncryption"
 * start tag appends a DiskEncryptionStatus and enters the disk encryption state, where end tags
 * fill that last entry until "diskEncryption" closes and the state goes back to the security
 * level. endElement switches on the current state first, so the same tag name is read differently
 * at each level.
 */
package com.bellator.identity.imanager.backend.server.registration.util.xml.handlers;

import com.bellator.identity.common.data.stats.DiskEncryptionStatus;
import com.bellator.identity.common.data.stats.SecurityStatus;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.imanager.backend.server.registration.util.xml.ParseConfiguration;
import com.bellator.identity.imanager.backend.server.registration.util.xml.XmlParseState;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MachineHealthSecurityStatusXmlParseStateHandler extends AbstractXmlParseStateHandler {

  @Override
  public XmlParseState startElement(ParseConfiguration parseConfiguration, XmlParseState currentState, SummaryReport currentReport,
      String uri, String localName, String qName, Attributes attributes) throws SAXException {
    XmlParseState nextState = currentState;
    // No check on the current state here: any "diskEncryption" start tag appends a new entry and
    // enters the disk encryption state.
    if (localName.equals("diskEncryption")) {
      SecurityStatus secStatus = currentReport.getMachineHealthStatistics().getSecurityStatus();
      // The list is created on first use; later disks are appended after the earlier ones.
      if (secStatus.getDiskEncryptionStatus() == null) {
        secStatus.setDiskEncryptionStatus(new ArrayList<>());
      }
      secStatus.getDiskEncryptionStatus().add(new DiskEncryptionStatus());
      nextState = XmlParseState.IN_STATS_MACHINE_HEALTH_SECURITY_STATUS_DISK_ENCRYPTION;
    }
    if(getLog().isTraceEnabled()) {
      getLog().trace("start element {}, next state = {}", localName, nextState);
    }
    return nextState;
  }

  @Override
  public XmlParseState endElement(ParseConfiguration parseConfiguration, XmlParseState currentState, SummaryReport currentReport,
      String uri, String localName, String qName, String elementValue) throws SAXException {
    XmlParseState nextState = currentState;
    try {
      SecurityStatus secStatus = currentReport.getMachineHealthStatistics().getSecurityStatus();
      // The outer switch selects the level, so "status" or "name" set disk fields only inside a
      // diskEncryption element.
      switch (currentState) {
      case IN_STATS_MACHINE_HEALTH_SECURITY_STATUS:
        switch (localName) {
        case "coreIsolation_memoryIntegrity":
          secStatus.setCoreIsolationMemoryIntegrityStatus(elementValue);
          break;
        case "securityProc_attestationStatus":
          secStatus.setSecurityProcessorAttestationStatus(elementValue);
          break;
        case "securityProc_storageStatus":
          secStatus.setSecurityProcessorStorageStatus(elementValue);
          break;
        case "credentialGuard":
          secStatus.setCredentialGuardStatus(elementValue);
          break;
        case "deviceGuard":
          secStatus.setDeviceGuardStatus(elementValue);
          break;
        case "secureBoot":
          secStatus.setSecureBootStatus(elementValue);
          break;
        // Closing tag of the security block: control passes back to the machine health level.
        case "security":
          nextState = XmlParseState.IN_STATS_MACHINE_HEALTH;
          break;
        default:
          getLog().warn("Unhandled stat element {}, value {}", localName, elementValue);
        }
        break;
      case IN_STATS_MACHINE_HEALTH_SECURITY_STATUS_DISK_ENCRYPTION:
        // The cast requires a List; the entry being filled is the one appended by the latest
        // "diskEncryption" start tag.
        DiskEncryptionStatus diskEncStatus = ((List<DiskEncryptionStatus>) secStatus.getDiskEncryptionStatus()).get(secStatus.getDiskEncryptionStatus().size() - 1);
        switch (localName) {
        // Closing a disk entry returns to the security level, where another disk may start.
        case "diskEncryption":
          nextState = XmlParseState.IN_STATS_MACHINE_HEALTH_SECURITY_STATUS;
          break;
        case "name":
          diskEncStatus.setName(elementValue);
          break;
        // Case-insensitive "on" means encrypted; any other text gives false.
        case "status":
          diskEncStatus.setEnabled(elementValue.equalsIgnoreCase("on"));
          break;
        case "provider":
          diskEncStatus.setProviderName(elementValue);
          // Tags not listed in this state change nothing and are not logged.
          break;
        }
        break;
      default:
        // Any state other than the two security states leaves the state unchanged after logging.
        getLog().error("How'd we get here, state: {}", currentState);
      }

    } catch (IllegalArgumentException e) {
      // The exception is passed to the logger along with the value and tag name, and parsing
      // continues.
      getLog().warn("Invalid statistics value {} for name {}", new Object[]{elementValue, localName}, e);
    }
    if(getLog().isTraceEnabled()) {
      getLog().trace("end element {}, next state = {}", localName, nextState);
    }
    return nextState;
  }
}
