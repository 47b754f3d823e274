package com.bellator.identity.common.data;

import com.bellator.common.util.NullComparator;

/**
 * Class to compare role objects using the role ids.
 */
public final class RoleComparator extends NullComparator {
	/**
	 * @see com.bellator.common.util.NullComparator#getComparableObject(java.lang.Object)
	 */
	@Override
	protected Comparable getComparableObject(final Object o) {
		// Only Role instances can be ordered here. A null also fails the instanceof test and is
		// reported as "null is not a Role".
		if (!(o instanceof Role)) {
			throw new IllegalArgumentException(o + " is not a Role");
		}

		// Ids are boxed to Integer so they compare numerically. With the Role constants, USER_ROLE
		// 100 sorts before DASHBOARD_ROLE 101, then REPORT_ADMIN_ROLE 160, POLICY_ADMIN_ROLE 200
		// and PORTAL_ADMIN_ROLE 600.
		return new Integer(((Role) o).getId());
	}
}
