package com.bellator.identity.common.data.stats.vdirating;

import com.bellator.identity.common.data.stats.SummaryReport;

/**
 * VdiRatingProfile creates a fresh calculator for each component on every evaluation. It
 * multiplies the integer from calculateRating by the component weight. It calls
 * doOverrideAllCalculators right after each result, and a true answer makes that result the whole
 * axis rating without the cap of 3. It does not call reset, calculateValue, getMinimumIncrement or
 * getMaximumValue.
 */
public interface VdiRatingProfileCalculator {
    /**
     * Calculates the calculator's VDI rating based on the provided summary report
     * @param report
     */
    int calculateRating(SummaryReport report, Double poorThreshold, Double fairThreshold, String additionalInformation, VdiRatingProfileCalculatorComparison comparison);

    /**
     * Calculates the calculator's raw value
     * @param report
     * @return
     */
    Number calculateValue(SummaryReport report);

    /**
     * Returns true if the calculator overrides all other criteria.  In other words, if a match is found, none of the other criteria will get a
     * chance to run.  If the calculator does NOT override all other criteria (based on the provided calculation result, a weighted
     * calculation is performed with the results from all other calculators.
     * @param calculationResult
     */
    boolean doOverrideAllCalculators(int calculationResult);

    /**
     * Some calculators may calculate values that are not integers (e.g. averages, etc).  This method should return
     * the minimum amount that the values will be incremented by.  For non-fraction integers, this will be 1.  e.g.
     * for 1, 2, 3, etc.  But for, say fractioned seconds, it might return 0.001 (i.e. 1ms).  This is mainly useful for
     * display purposes so that we can easily display a positive or negative increment.  e.g. if an actual value is
     * 2 and the rating insists it could be as high as 3, then we want to avoid displaying too many fractional units that will
     * result in '3'.
     */
    Number getMinimumIncrement();

/**
     * Some calculators may need to be reset between each rating calculation.  To support this,
     * this method may be called by the ratings engine to allow them to have a chance
     * to reset any internal state (if anything is required)
     */
    void reset();

    /**
     * Returns the maximum possible value that this calculator can return (i.e. total number of logins or logout events,
     * total number of machines, etc)
     * @return
     */
    Number getMaximumValue();
}
