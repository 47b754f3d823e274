package com.bellator.identity.common.data.stats.vdirating;

/**
 * Defines the possible supported languages for calculation component expressions
 */
public enum VdiRatingProfileCalculationComponentExpressionType {
    /**
     * Each constant needs a matching case in VdiRatingProfile's calculator selection, otherwise
     * rating throws IllegalArgumentException.
     */
    GROOVY,
    JAVASCRIPT,
}
