package com.bellator.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounds numbers to a number of decimal places: 2 places turn 3.14159 into 3.14 and 2.675 into
 * 2.68 (half up, on the decimal form of the value). Other objects and null pass unchanged.
 */
public class NumberRoundingObjectTranslator implements ObjectTranslator {

	private final int decimalPlaces;

	private final RoundingMode roundingMode;

	/**
	 * @param decimalPlaces the decimal places kept
	 * @param truncate true to cut the further places off instead of rounding half up
	 */
	public NumberRoundingObjectTranslator(int decimalPlaces, boolean truncate) {
		this.decimalPlaces = decimalPlaces;
		this.roundingMode = truncate ? RoundingMode.DOWN : RoundingMode.HALF_UP;
	}

	/**
	 * @return the rounded value as a BigDecimal for a finite number; the object itself otherwise
	 */
	public Object translateObject(Object object) {
		if (!(object instanceof Number)) {
			return object;
		}
		double value = ((Number) object).doubleValue();
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return object;
		}
		return new BigDecimal(object.toString()).setScale(decimalPlaces, roundingMode);
	}
}
