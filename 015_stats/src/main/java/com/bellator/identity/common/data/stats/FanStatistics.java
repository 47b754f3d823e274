/*
 * Total, average and peak statistics whose unit the constructor fixes to RPM, plus a nullable name
 * for the reading.
 */
package com.bellator.identity.common.data.stats;

public class FanStatistics extends AbstractTotalAveragePeakStatistics {

    private static final long serialVersionUID = -6845955879138560952L;

    private String name;

    public FanStatistics() {
        super(StatisticUnit.RPM);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
