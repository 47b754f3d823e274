package com.bellator.identity.common.data.stats;

/**
 * Temperature statistics, all measured in Celsius.
 */
public class TemperatureStatistics extends AbstractTotalAveragePeakStatistics {
	private static final long serialVersionUID = 9148328972145118462L;

	/**
	 * Every instance uses StatisticUnit.CELSIUIS, and callers cannot pick another unit.
	 */
	public TemperatureStatistics() {
		super( StatisticUnit.CELSIUIS );
	}
}
