/*
 * Binds the generic scanning status parser to anti-virus data: product records of type
 * AntiVirusProductStatus go into the machine health AntiVirusStatus, and the block ends at the
 * "antivirus" end tag.
 */
package com.bellator.identity.imanager.backend.server.registration.util.xml.handlers;

import com.bellator.identity.common.data.stats.AntiVirusProductStatus;
import com.bellator.identity.common.data.stats.AntiVirusStatus;
import com.bellator.identity.common.data.stats.MachineHealthStatistics;

public class MachineHealthAntiVirusStatusXmlParseStateHandler extends AbstractMachineHealthScanningStatusXmlParseStateHandler<AntiVirusStatus, AntiVirusProductStatus> {

  @Override
  protected AntiVirusStatus getContainer(MachineHealthStatistics machineHealthStats) {
    // Returns the existing container without creating it, so it must be present beforehand.
    return machineHealthStats.getAntiVirusStatus();
  }

  @Override
  protected AntiVirusProductStatus newElement() {
    return new AntiVirusProductStatus();
  }

  @Override
  protected String getEndOfContainerElementName() {
    return "antivirus";
  }

}
