/*
 * Averages network traffic per record as receive rate plus send rate. A missing rate counts as 0,
 * so 3.5 and null give 3.5.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.identity.common.data.stats.NetworkStatistics;

public class AverageNetworkIoVdiRatingProfileCalculator extends
		AbstractAveragingNetworkStatisticVdiRatingProfileCalculator {

	@Override
	protected Number getNetworkStatisticValue(NetworkStatistics netStat) {
		return (getNumberValue(netStat.getAverageReceiveRate()).doubleValue() + getNumberValue(netStat.getAverageSendRate()).doubleValue());
	}

}
