/*
 * Comparison modes handed to calculators. compare works on double values and returns true only for
 * a strict LESS_THAN or GREATER_THAN match; ADDITIONAL_INFO always gives false.
 */
package com.bellator.identity.common.data.stats.vdirating;

public enum VdiRatingProfileCalculatorComparison {
    LESS_THAN,
    GREATER_THAN,
    ADDITIONAL_INFO,;

    public boolean compare(Number first, Number second) {
        boolean result = false;

        switch (this) {
            case LESS_THAN:
                result = first.doubleValue() < second.doubleValue();
                break;
            case GREATER_THAN:
                result = first.doubleValue() > second.doubleValue();
                break;
        }

        return result;
    }
}
