/*
 * Power statistics whose unit the constructor fixes to watts.
 */
package com.bellator.identity.common.data.stats;

@SuppressWarnings("serial")
public class PowerStatistics extends AbstractTotalAveragePeakStatistics {

    public PowerStatistics() {
        super(StatisticUnit.WATT);
    }

}
