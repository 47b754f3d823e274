/*
 * Orders gateways by the priority of their bridge configuration, passing the NullComparator base
 * an Integer key.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.NullComparator;

public final class GatewayPriorityComparator extends NullComparator  {
	/**
	 * @see com.bellator.common.util.NullComparator#getComparableObject(java.lang.Object)
	 */
	@SuppressWarnings("unchecked")
	protected Comparable getComparableObject(Object obj) {
		if(!(obj instanceof Gateway)) {
			throw new IllegalArgumentException(obj+" is not a Gateway");
		}
		// A gateway with no bridge configuration yields a null key instead of failing on
		// getPriority.
		return ((Gateway)obj).getBridgeConfiguration()!=null ? new Integer(((Gateway)obj).getBridgeConfiguration().getPriority()) : null;
	}
}
