/*
 * Gives the summing application-statistic base class 1 for each non-responsive application and 0
 * for every other, which counts the non-responding applications.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.identity.common.data.stats.ApplicationStatistics;

public class TotalNonRespondingApplicationVdiRatingProfileCalculator extends
        AbstractSummingApplicationStatisticVdiRatingProfileCalculator {

    @Override
    protected Number getApplicationStatisticValue(ApplicationStatistics appStat) {
        return appStat.isNonResponsive() ? 1 : 0;
    }

}
