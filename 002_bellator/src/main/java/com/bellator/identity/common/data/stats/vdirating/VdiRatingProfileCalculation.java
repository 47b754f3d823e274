package com.bellator.identity.common.data.stats.vdirating;

/**
 * Encapsulates the results of a VDI rating calculation.
 * For the X and Y axes, we assume that the values are evenly weighted and averaged
 */
public class VdiRatingProfileCalculation {

    /**
     * Plain floats default to 0 until set. VdiRatingProfile fills all three from non-null Float
     * results, so unboxing them never meets null.
     */
    private float xAxisRating;
    private float yAxisRating;
    private float overallRating;

    public float getXAxisRating() {
        return xAxisRating;
    }

    public void setXAxisRating(float axisRating) {
        this.xAxisRating = axisRating;
    }

    public float getYAxisRating() {
        return yAxisRating;
    }

    public void setYAxisRating(float axisRating) {
        this.yAxisRating = axisRating;
    }

    /**
     * @return the overallRating
     */
    public float getOverallRating() {
        return overallRating;
    }

    /**
     * @param overallRating the overallRating to set
     */
    public void setOverallRating(float overallRating) {
        this.overallRating = overallRating;
    }
}
