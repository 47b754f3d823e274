package com.bellator.identity.common.data.stats.vdirating;

/**
 * Defines calculated VDI rating profile result axis
 */
public enum VdiRatingProfileAxis {
    /**
     * Components are grouped by axis, and each axis gets its own rating.
     */
    X,
    Y
}
