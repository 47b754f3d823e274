/*
 * Base for statistics measured in data sizes: every subclass gets its unit fixed to KILOBYTES
 * through the protected constructor.
 */
package com.bellator.identity.common.data.stats;

import javax.xml.bind.annotation.XmlType;

@XmlType(name="AbstractByteTotalAveragePeakStatisticsType")
public abstract class AbstractByteTotalAveragePeakStatistics extends AbstractTotalAveragePeakStatistics {

	protected AbstractByteTotalAveragePeakStatistics()
	{
		super ( StatisticUnit.KILOBYTES );
	}
}
