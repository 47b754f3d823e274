/*
 * Statistic grouping the product statuses of one scanning category, typed so each concrete status
 * holds only its matching product subtype.
 */
package com.bellator.identity.common.data.stats;

import java.util.Collection;

public abstract class AbstractScanningStatus<T extends AbstractScanningProductStatus> extends AbstractStatistics 
{
	private Collection<T> productStatus;

	public Collection<T> getProductStatus()	{ return productStatus; }
	public void setProductStatus(Collection<T> productStatus) { this.productStatus = productStatus;	}
}
