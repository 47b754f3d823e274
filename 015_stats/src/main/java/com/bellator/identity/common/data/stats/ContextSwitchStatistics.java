/*
 * Context-switch statistics counted in COUNT units, reusing the shared average, peak and minimum
 * fields with nothing added.
 */
package com.bellator.identity.common.data.stats;

import javax.xml.bind.annotation.XmlType;

@XmlType(name="ContextSwitchStatisticsType")
public class ContextSwitchStatistics extends AbstractTotalAveragePeakStatistics
{
	private static final long serialVersionUID = 2690718234873770979L;

	public ContextSwitchStatistics()
	{
		super ( StatisticUnit.COUNT );
	}

}
