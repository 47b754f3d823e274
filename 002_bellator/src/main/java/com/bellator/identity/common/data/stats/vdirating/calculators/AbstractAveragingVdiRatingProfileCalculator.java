/*
 * Subclasses fill an Averager through addValueToAverage inside averageValues, and calculateValue
 * then reads the average. The averager keeps its values across calls until reset replaces it.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.common.util.Averager;
import com.bellator.identity.common.data.stats.SummaryReport;

public abstract class AbstractAveragingVdiRatingProfileCalculator extends
		AbstractValueVdiRatingProfileCalculator {

	private Averager averager;
	
	public AbstractAveragingVdiRatingProfileCalculator() {
		averager = new Averager();
	}
	
	/**
	 * Nulls are dropped, so they neither count nor shift the average.
	 */
	protected void addValueToAverage(Number number) {
		if (number == null) {
			return;
		}
		
		if (isTraceEnabled()) {
			trace("Adding value " + number + " to value");
		}
		
		averager.add(number);
	}
	
	protected abstract void averageValues(SummaryReport report);
	
	@Override
	public Number calculateValue(SummaryReport report) {
		averageValues(report);
		return averager.getAverage();
	}
	
	@Override
	public void reset() {
		averager = new Averager();
	}
	
}
