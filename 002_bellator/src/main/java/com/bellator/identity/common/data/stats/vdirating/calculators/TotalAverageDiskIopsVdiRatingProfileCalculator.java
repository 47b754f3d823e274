/*
 * Gives the summing partition-statistic base class each partition's read average plus write
 * average, added as doubles.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.identity.common.data.stats.PartitionStatistics;

public class TotalAverageDiskIopsVdiRatingProfileCalculator extends
        AbstractSummingPartitionStatisticVdiRatingProfileCalculator {

    @SuppressWarnings("boxing")
    @Override
    protected Number getPartitionStatisticValue(PartitionStatistics partStat) {
        // Both averages pass through the inherited getNumberValue before doubleValue. For example,
        // read 3 and write 4.5 give 7.5.
        return getNumberValue(partStat.getReadAverage()).doubleValue()
                + getNumberValue(partStat.getWriteAverage()).doubleValue();
    }

}
