/*
 * Queue statistics whose unit the constructor fixes to HUNDREDTHS; XML binding names it
 * QueueStatisticsType.
 */
package com.bellator.identity.common.data.stats;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "QueueStatisticsType")
public class QueueStatistics extends AbstractTotalAveragePeakStatistics {

    private static final long serialVersionUID = -482578833957899824L;
    
    public QueueStatistics() {
        super(StatisticUnit.HUNDREDTHS);
    }

}
