/*
 * Supplies the average used value of the report's page fault statistics, which sit under its swap
 * statistics, as the rated value.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.identity.common.data.stats.SummaryReport;

public class AverageSystemPageFaultsVdiRatingProfileCalculator extends
        AbstractValueVdiRatingProfileCalculator {

    @Override
    public Number calculateValue(SummaryReport report) {
        // A null report or any missing link in the chain yields null instead of throwing.
        return report != null
                && report.getSwapStatistics() != null
                && report.getSwapStatistics().getPageFaultStatistics() != null ? report
                .getSwapStatistics().getPageFaultStatistics().getAverageUsed()
                : null;
    }

}
