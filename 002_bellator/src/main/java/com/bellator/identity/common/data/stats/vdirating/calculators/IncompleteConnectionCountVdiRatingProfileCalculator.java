/*
 * Rates on the report's incomplete connection count as returned. A null report throws
 * NullPointerException.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.identity.common.data.stats.SummaryReport;

public class IncompleteConnectionCountVdiRatingProfileCalculator extends
        AbstractValueVdiRatingProfileCalculator {

    @Override
    public Number calculateValue(SummaryReport report) {
        return report.getIncompleteConnectionCount();
    }

}
