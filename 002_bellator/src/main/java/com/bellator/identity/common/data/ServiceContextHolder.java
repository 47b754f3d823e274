/*
 * Declares a single accessor through which implementing classes expose a ServiceContext.
 */
package com.bellator.identity.common.data;

public interface ServiceContextHolder
{

	/**
	 * @return the serviceContext
	 */
	public abstract ServiceContext getServiceContext();

}
