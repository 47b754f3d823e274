/*
 * Subclasses grow a running Double total through addValueToSum inside sumValues, and
 * calculateValue returns that total. The total carries over between calls until reset sets it back
 * to zero.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.identity.common.data.stats.SummaryReport;

public abstract class AbstractSummingVdiRatingProfileCalculator extends
		AbstractValueVdiRatingProfileCalculator {

	private Double sum;
	
	public AbstractSummingVdiRatingProfileCalculator() {
		sum = Double.valueOf(0);
	}
	
	protected void addValueToSum(Number number) {
		if (number == null) {
			return;
		}
		
		if (isTraceEnabled()) {
			trace("Adding value " + number + " to sum");
		}
		
		// Any Number is widened to double, so integer and float figures mix in one total.
		sum += number.doubleValue();
	}
	
	protected abstract void sumValues(SummaryReport report);
	
	@Override
	public Number calculateValue(SummaryReport report) {
		sumValues(report);
		return sum;
	}
	
	@Override
	public void reset() {
		sum = Double.valueOf(0);
	}
	
}
