/*
 * Binds the generic scanning status parser to anti-spyware data: product records of type
 * AntiSpywareProductStatus go into the machine health AntiSpywareStatus, and the block ends at the
 * "antispyware" end tag.
 */
package com.bellator.identity.imanager.backend.server.registration.util.xml.handlers;

import com.bellator.identity.common.data.stats.AntiSpywareProductStatus;
import com.bellator.identity.common.data.stats.AntiSpywareStatus;
import com.bellator.identity.common.data.stats.MachineHealthStatistics;

public class MachineHealthAntiSpywareStatusXmlParseStateHandler extends AbstractMachineHealthScanningStatusXmlParseStateHandler<AntiSpywareStatus, AntiSpywareProductStatus> {

  @Override
  protected AntiSpywareStatus getContainer(MachineHealthStatistics machineHealthStats) {
    // Returns the existing container and creates none, so the statistics must already hold one.
    return machineHealthStats.getAntiSpywareStatus();
  }

  @Override
  protected AntiSpywareProductStatus newElement() {
    return new AntiSpywareProductStatus();
  }

  @Override
  protected String getEndOfContainerElementName() {
    return "antispyware";
  }

}
