/*
 * Supplies each application's average page fault value as the per-application figure for the
 * summing application-statistic base class.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.identity.common.data.stats.ApplicationStatistics;

public class TotalApplicationPageFaultsVdiRatingProfileCalculator extends
        AbstractSummingApplicationStatisticVdiRatingProfileCalculator {

    @Override
    protected Number getApplicationStatisticValue(ApplicationStatistics appStat) {
        return appStat.getAveragePageFault();
    }

}
