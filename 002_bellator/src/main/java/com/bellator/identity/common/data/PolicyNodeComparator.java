/*
 * Orders policy nodes by name through the NullComparator base; any non-PolicyNode argument, null
 * included, raises IllegalArgumentException.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.NullComparator;

public class PolicyNodeComparator extends NullComparator {

	@Override
	protected Comparable getComparableObject(Object obj) {
		if (!(obj instanceof PolicyNode)) {
			throw new IllegalArgumentException(obj + " is not a PolicyNode");
		}
		return ((PolicyNode) obj).getName();
	}
}
