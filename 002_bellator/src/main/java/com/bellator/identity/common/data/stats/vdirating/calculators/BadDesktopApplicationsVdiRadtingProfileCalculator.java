/*
 * Rates a report on whether any of its applications has a desktop application id from a
 * comma-separated list passed as additional information. calculateRating starts at 3 and drops to
 * 0 on the first match. doOverrideAllCalculators then marks that 0 as overriding all other
 * calculators. The poor and fair thresholds and the comparison are ignored. calculateValue,
 * getMinimumIncrement and getMaximumValue throw UnsupportedOperationException.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.stats.ApplicationStatistics;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.common.data.stats.vdirating.VdiRatingProfileCalculator;
import com.bellator.identity.common.data.stats.vdirating.VdiRatingProfileCalculatorComparison;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class BadDesktopApplicationsVdiRadtingProfileCalculator implements
        VdiRatingProfileCalculator {

    /**
     * Blank entries are skipped, so "4,,7" gives {4, 7}. An entry with surrounding spaces or
     * non-digits makes parseInt throw NumberFormatException.
     */
    private Set<Integer> createDesktopIdSet(String additionalInformation) {
        String[] strDesktopIds = additionalInformation.split("\\,");
        Set<Integer> desktopIdsSet = new HashSet<Integer>(strDesktopIds.length);
        for (String strDesktopId : strDesktopIds) {
            if (StringUtils.isNotBlank(strDesktopId)) {
                desktopIdsSet.add(Integer.parseInt(strDesktopId));
            }
        }

        return desktopIdsSet;
    }

    @Override
    public Number calculateValue(SummaryReport report) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public int calculateRating(SummaryReport report, Double poorThreshold,
            Double fairThreshold, String additionalInformation,
            VdiRatingProfileCalculatorComparison comparison) {
        // The rating stays 3 when the list is undefined, when the report has no application
        // statistics, or when no id matches.
        int rating = 3;
        if (StringUtil.defined(additionalInformation)) {
            Set<Integer> desktopIdSet = createDesktopIdSet(additionalInformation);
            if (report.getApplicationStatistics() != null) {
                // any application from the listed desktop ids drops the rating to 0
                for (ApplicationStatistics appStat : report
                        .getApplicationStatistics()) {
                    // Applications with a null desktop application id never match.
                    if (appStat.getDesktopApplicationId() != null
                            && desktopIdSet.contains(appStat
                                    .getDesktopApplicationId())) {
                        rating = 0;

                        break;
                    }
                }
            }
        }

        return rating;
    }

    /**
     * Only a 0 rating, meaning a listed desktop application was found, overrides the other
     * calculators.
     */
    @Override
    public boolean doOverrideAllCalculators(int rating) {
        return rating == 0;
    }

    @Override
    public Number getMinimumIncrement() {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * No state is kept between reports, so there is nothing to reset.
     */
    @Override
    public void reset() {

    }

    @Override
    public Number getMaximumValue() {
        throw new UnsupportedOperationException("Not implemented");
    }

}
