/*
 * Orders Key objects by their integer id, handing NullComparator the boxed id; any non-Key
 * argument raises IllegalArgumentException.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.NullComparator;

public final class KeyComparator extends NullComparator {
    protected Comparable getComparableObject(final Object object) {
        if (!(object instanceof Key)) {
            throw new IllegalArgumentException(object + " is not a Key");
        }
        return new Integer(((Key)object).getId());
    }
}
