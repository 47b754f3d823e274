package com.bellator.identity.common.data;

import com.bellator.common.util.NullComparator;

/** Comparision for comparing Domains.
 *
 */
public final class DomainComparator extends NullComparator {

    /** @param obj object to get comparable object from
     * @return the comparable key to use for comparison
     */
    protected Comparable getComparableObject(final Object obj) {
        // Domains are ordered by name.
        if (obj instanceof Domain) {
            Domain domain = (Domain) obj;
            return domain.getName();
        }
        // Anything else, including null passed here, is rejected.
        throw new IllegalArgumentException(obj + " is not a Domain");
    }

}
