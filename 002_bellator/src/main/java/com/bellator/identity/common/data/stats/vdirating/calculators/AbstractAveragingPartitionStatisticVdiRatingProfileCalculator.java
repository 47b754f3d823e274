/*
 * Walks every disk in the report and then every partition of each disk. One subclass-chosen figure
 * per partition goes into a single average, so partitions from all disks weigh equally.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.identity.common.data.stats.DiskStatistics;
import com.bellator.identity.common.data.stats.PartitionStatistics;
import com.bellator.identity.common.data.stats.SummaryReport;

import java.util.Collection;

public abstract class AbstractAveragingPartitionStatisticVdiRatingProfileCalculator extends
		AbstractAveragingVdiRatingProfileCalculator {

	protected abstract Number getPartitionStatisticValue(PartitionStatistics partStat);
	
	@Override
	protected void averageValues(SummaryReport report) {
		Collection<DiskStatistics> diskStats = report.getDiskStatistics();
		Collection<PartitionStatistics> partStats = null;
		
		// Null disk or partition collections are skipped rather than failing.
		if (diskStats != null) {
			for (DiskStatistics diskStat : diskStats) {
				partStats = diskStat.getPartitionStatistics();
				
				if (partStats != null) {
					
					Number value = null;
					for (PartitionStatistics partStat : partStats) {
						// addValueToAverage drops null figures.
						addValueToAverage(getPartitionStatisticValue(partStat));
					}
				}
			}
		}

	}

}
