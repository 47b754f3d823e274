/*
 * Supplies defaults for calculators: no rating overrides the others, the minimum increment is 1
 * and there is no maximum value. Subclasses override whichever of these differ.
 */
package com.bellator.identity.common.data.stats.vdirating.calculators;

import com.bellator.common.logging.LoggingObject;
import com.bellator.identity.common.data.stats.vdirating.VdiRatingProfileCalculator;

public abstract class AbstractVdiRatingProfileCalculator extends LoggingObject
		implements VdiRatingProfileCalculator {

	@Override
	public boolean doOverrideAllCalculators(int rating) {
		return false;
	}

	@Override
	public Number getMinimumIncrement() {
		return 1;
	}
	
	@Override
	public Number getMaximumValue() {
		return null;
	}

}
