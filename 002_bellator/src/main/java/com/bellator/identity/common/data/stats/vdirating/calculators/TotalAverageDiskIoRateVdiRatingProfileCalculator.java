/*
 * Gives the summing partition-statistic base class each partition's read I/O average plus its
 * write I/O average as the partition's figure.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.identity.common.data.stats.PartitionStatistics;

public class TotalAverageDiskIoRateVdiRatingProfileCalculator extends
        AbstractSummingPartitionStatisticVdiRatingProfileCalculator {

    @SuppressWarnings("boxing")
    @Override
    protected Number getPartitionStatisticValue(PartitionStatistics partStat) {
        return partStat.getReadIoAverage() + partStat.getWriteIoAverage();
    }

}
