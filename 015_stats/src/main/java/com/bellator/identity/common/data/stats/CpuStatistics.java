/*
 * CPU usage statistics in PERCENT units; the class only fixes the unit on the shared average, peak
 * and minimum fields.
 */
package com.bellator.identity.common.data.stats;

import javax.xml.bind.annotation.XmlType;

@XmlType(name="CpuStatisticsType")
public class CpuStatistics extends AbstractTotalAveragePeakStatistics
{
	private static final long serialVersionUID = -8662749078835213788L;
	
	public CpuStatistics()
	{
		super ( StatisticUnit.PERCENT );
	}

}
