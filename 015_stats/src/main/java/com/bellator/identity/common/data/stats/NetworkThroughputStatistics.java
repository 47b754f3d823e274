/*
 * Throughput statistics whose unit the constructor fixes to kilobits.
 */
package com.bellator.identity.common.data.stats;

@SuppressWarnings("serial")
public class NetworkThroughputStatistics extends AbstractTotalAveragePeakStatistics {

    public NetworkThroughputStatistics() {
        super(StatisticUnit.KILOBITS);
    }

}
