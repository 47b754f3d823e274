package com.bellator.common.util;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Compares objects by a comparable key that subclasses take from each object. A null key sorts
 * before every other key; two null keys are equal.
 */
@SuppressWarnings("rawtypes")
public abstract class NullComparator implements Comparator, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The key an object is compared by.
	 *
	 * @param obj the object being compared
	 * @return its key, may be null
	 */
	protected abstract Comparable getComparableObject(Object obj);

	@SuppressWarnings("unchecked")
	public int compare(Object obj1, Object obj2) {
		Comparable key1 = getComparableObject(obj1);
		Comparable key2 = getComparableObject(obj2);
		if (key1 == null) {
			return key2 == null ? 0 : -1;
		}
		if (key2 == null) {
			return 1;
		}
		return key1.compareTo(key2);
	}
}
