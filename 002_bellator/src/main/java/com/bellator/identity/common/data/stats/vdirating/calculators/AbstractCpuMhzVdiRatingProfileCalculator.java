/*
 * Turns a CPU usage percentage from a subclass into megahertz by scaling the node's total clock
 * capacity, summed over all CPUs and their cores. The result is null when the node, hardware
 * information, CPU list, a positive total or the percentage is missing. calculateValue is final,
 * so subclasses only supply the percentage.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.identity.common.data.CpuInformation;
import com.bellator.identity.common.data.HardwareInformation;
import com.bellator.identity.common.data.stats.SummaryReport;

import java.util.Collection;

public abstract class AbstractCpuMhzVdiRatingProfileCalculator extends
		AbstractValueVdiRatingProfileCalculator {

	protected abstract Number getCpuUsagePercent(SummaryReport report);
	
	@Override
	public final Number calculateValue(SummaryReport report) {
		Number cpuUsageMhz = null;
		
		HardwareInformation hwInfo = (report.getNode() != null ? report.getNode().getHardwareInformation() : null);
		
		if (hwInfo != null) {
			Collection<CpuInformation> cpuInfos = hwInfo.getCpus();

			if (cpuInfos != null && cpuInfos.size() > 0) {
				if (isDebugEnabled()) {
					debug("Calculating total CPU Mhz.  CPUs: " + cpuInfos);
				}
				
				Float totalCpuMhz = 0f;
				for (CpuInformation cpuInfo : cpuInfos) {
					// Each CPU counts as speed times cores, e.g. two CPUs at 2400 MHz with 4 cores
					// each give 19200.
					totalCpuMhz += (cpuInfo.getSpeedMhz() * cpuInfo.getCoreCount().intValue());
				}
				
				Number usagePercent = getCpuUsagePercent(report);
				
				if (totalCpuMhz > 0 && usagePercent != null) {
					// A total of 19200 at 25 percent usage yields 4800.
					cpuUsageMhz = ((totalCpuMhz * usagePercent.floatValue())/100F);
				}
				
				if (isDebugEnabled()) {
					debug("Total CPU Mhz: " + totalCpuMhz + ", usage percent: " + usagePercent + ", usage Mhz: " + cpuUsageMhz);
				}

			}
		} else if (isDebugEnabled()) {
			debug("No HW info for node.  Cannot calculate Mhz usage");
		}
		
		return cpuUsageMhz;
	}

}
