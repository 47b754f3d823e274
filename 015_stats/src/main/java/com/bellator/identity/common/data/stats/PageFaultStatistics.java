/*
 * Page-fault statistics whose unit the constructor fixes to HUNDREDTHS; XML binding names it
 * PageFaultStatisticsType.
 */
package com.bellator.identity.common.data.stats;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "PageFaultStatisticsType")
public class PageFaultStatistics extends AbstractTotalAveragePeakStatistics {

    private static final long serialVersionUID = -482576733957899824L;

    public PageFaultStatistics() {
        super(StatisticUnit.HUNDREDTHS);
    }

}
