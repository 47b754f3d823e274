/*
 * Orders DomainMember objects by their identifier strings, which the NullComparator base compares;
 * objects of any other type are rejected.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.NullComparator;

/**
 * Compares {@link DomainMember} objects by identifier.
 */
public final class DomainMemberComparator extends NullComparator {
	/**
	 * @see com.bellator.common.util.NullComparator#getComparableObject(java.lang.Object)
	 */
	@SuppressWarnings("unchecked")
	protected Comparable getComparableObject(Object obj) {
		if (!(obj instanceof DomainMember)) {
			throw new IllegalArgumentException(obj + " is not a DomainMember");
		}
		// Identifiers compare as strings, so "a10" sorts before "a9".
		return ((DomainMember) obj).getIdentifier();
	}
}
