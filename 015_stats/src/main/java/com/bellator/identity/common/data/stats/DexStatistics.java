/*
 * Statistic grouping per-user Dex statistics. The collection is also a public field, so code can
 * replace it without going through the setter.
 */
package com.bellator.identity.common.data.stats;

import java.util.Collection;

public class DexStatistics extends AbstractStatistics {

	public Collection<DexUserStatistics> userStatistics;

	public Collection<DexUserStatistics> getUserStatistics() {
		return userStatistics;
	}

	public void setUserStatistics(Collection<DexUserStatistics> userStatistics) {
		this.userStatistics = userStatistics;
	}
}
