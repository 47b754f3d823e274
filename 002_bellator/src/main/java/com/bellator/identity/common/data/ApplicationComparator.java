package com.bellator.identity.common.data;

import com.bellator.common.util.NullComparator;

/**
 * Comparator that compares {@link Application} objects by their names.
 */
public class ApplicationComparator extends NullComparator {
    /**
     * Only Application instances are accepted and anything else throws. Ordering is by getName.
     */
    protected Comparable getComparableObject(Object obj) {
        if (!(obj instanceof Application)) {
            throw new IllegalArgumentException(obj + " is not a Application");
        }

        return ((Application) obj).getName();
    }
}
