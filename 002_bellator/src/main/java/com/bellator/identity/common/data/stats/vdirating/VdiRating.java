/*
 * Integer rating levels; 3, the highest, matches the cap VdiRatingProfile puts on axis ratings.
 */
package com.bellator.identity.common.data.stats.vdirating;

public final class VdiRating {
    public static final int POOR = 0;
    public static final int FAIR = 2;
    public static final int GOOD = 3;
}
