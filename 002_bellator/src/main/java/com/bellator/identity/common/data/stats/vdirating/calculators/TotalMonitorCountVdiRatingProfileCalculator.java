/*
 * Rates on the number of displays listed in the hardware information of the report's node.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.identity.common.data.stats.SummaryReport;

public class TotalMonitorCountVdiRatingProfileCalculator extends
        AbstractValueVdiRatingProfileCalculator {

    @Override
    public Number calculateValue(SummaryReport report) {
        // Missing hardware information or a missing display list counts as 0 monitors. A null
        // report or node still throws NullPointerException.
        return report.getNode().getHardwareInformation() != null
                && report.getNode().getHardwareInformation().getDisplays() != null ? report
                .getNode().getHardwareInformation().getDisplays().size()
                : 0;
    }

}
