package com.bellator.identity.common.data;

import com.bellator.common.util.NullComparator;

/**
 * Class to compare protocol objects using the protocol names.
 */
public final class ProtocolComparator extends NullComparator {
	/**
	 * @see com.bellator.common.util.NullComparator#getComparableObject(java.lang.Object)
	 */
	@Override
	protected Comparable getComparableObject(final Object o) {
		// Only Protocol instances can be ordered here. A null also fails the instanceof test, so
		// if one reaches this method it is reported as "null is not a Protocol".
		if (!(o instanceof Protocol)) {
			throw new IllegalArgumentException(o + " is not a Protocol");
		}

		// The sort key is the protocol name, so ordering follows natural String order, which is
		// case-sensitive.
		return ((Protocol) o).getName();
	}
}
