/*
 * Orders OpSwatProductDefinition objects by product name, giving NullComparator the name as the
 * value to compare.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.NullComparator;

public final class OpSwatProductDefinitionNameComparator extends NullComparator {

    /*
     * Constructs a new instance
     */
    public OpSwatProductDefinitionNameComparator() {
    }

    /*
     * @see NullComparator#getComparableObject(java.lang.Object)
     */
    protected Comparable getComparableObject(Object obj) {
        // Any object that is not an OpSwatProductDefinition yields null, as does a product without
        // a name.
        return obj instanceof OpSwatProductDefinition ? ((OpSwatProductDefinition) obj).getName() : null;
    }
}
