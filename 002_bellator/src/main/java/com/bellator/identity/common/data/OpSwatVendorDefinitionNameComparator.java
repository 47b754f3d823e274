/*
 * Orders OpSwatVendorDefinition objects by vendor name, giving NullComparator the name as the
 * value to compare.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.NullComparator;

public final class OpSwatVendorDefinitionNameComparator extends NullComparator {

    /*
     * Constructs a new instance
     */
    public OpSwatVendorDefinitionNameComparator() {
    }

    /*
     * @see NullComparator#getComparableObject(java.lang.Object)
     */
    protected Comparable getComparableObject(Object obj) {
        // Any object that is not an OpSwatVendorDefinition yields null, as does a vendor without a
        // name.
        return obj instanceof OpSwatVendorDefinition ? ((OpSwatVendorDefinition) obj).getName() : null;
    }
}
