/*
 * Averages the queue statistics' average used value across every partition. Partitions without
 * queue statistics return null and are left out of the average.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.identity.common.data.stats.PartitionStatistics;

public class AverageDiskQueueLengthVdiRatingProfileCalculator extends
		AbstractAveragingPartitionStatisticVdiRatingProfileCalculator {

	@Override
	protected Number getPartitionStatisticValue(PartitionStatistics partStat) {
		return (partStat.getQueueStatistics() != null ? partStat.getQueueStatistics().getAverageUsed() : null);
	}

}
