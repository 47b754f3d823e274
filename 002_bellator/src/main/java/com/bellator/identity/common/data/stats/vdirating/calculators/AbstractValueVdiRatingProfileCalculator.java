/*
 * Turns a subclass's single numeric value into a rating by testing it against two thresholds with
 * the supplied comparison.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.common.data.stats.vdirating.VdiRatingProfileCalculator;
import com.bellator.identity.common.data.stats.vdirating.VdiRatingProfileCalculatorComparison;

public abstract class AbstractValueVdiRatingProfileCalculator extends
		AbstractVdiRatingProfileCalculator implements
		VdiRatingProfileCalculator {

	abstract public Number calculateValue(SummaryReport report);
	
	/**
	 * Maps null to integer zero so callers can do arithmetic on optional figures.
	 */
	protected Number getNumberValue(Number num) {
		return (num != null ? num : 0);
	}
	
	@Override
	public void reset() {
	}
	
	@Override
	public int calculateRating(SummaryReport report, Double poorThreshold,
			Double fairThreshold, String additionalInformation, VdiRatingProfileCalculatorComparison comparison) {
		if (isDebugEnabled()) {
			debug("Getting value");
		}
		
		Number value = calculateValue(report);

		if (isDebugEnabled()) {
			debug("Value is: " + value + ", poor threshold: " + poorThreshold + ", fair threshold: " + fairThreshold + ", comparison: " + comparison);
		}
		
		// Order matters here. The poor threshold is tested first, so a value meeting both
		// thresholds gives 0 and a value meeting only the fair one gives 2. A null value, or one
		// meeting neither, keeps 3.
		int rating = 3;
		if (value != null) {
			if (comparison.compare(value, poorThreshold)) {
				rating = 0;
			} else if (comparison.compare(value, fairThreshold)) {
				rating = 2;
			}
		}
		
		if (isDebugEnabled()) {
			debug("Rating is: " + rating);
		}
		
		return rating;
	}

}
