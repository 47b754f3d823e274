/*
 * Averages, over all partitions of all disks, the sum of each partition's read and write IO
 * averages, so each partition contributes one combined figure.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.identity.common.data.stats.PartitionStatistics;

public class AverageDiskIoRateVdiRatingProfileCalculator extends
		AbstractAveragingPartitionStatisticVdiRatingProfileCalculator {

	@Override
	protected Number getPartitionStatisticValue(PartitionStatistics partStat) {
		return (partStat.getReadIoAverage() + partStat.getWriteIoAverage());
	}

}
