/*
 * NPU statistics with no extra members; XML binding names it NpuStatisticsType.
 */
package com.bellator.identity.common.data.stats;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "NpuStatisticsType")
@SuppressWarnings("serial")
public class NpuStatistics extends AbstractGpuNpuStatistics {
	
}
