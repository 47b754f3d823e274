/*
 * Stores the BeanFactory handed to setBeanFactory in a static field, so any code can fetch it
 * through getBeanFactory; it returns null until setBeanFactory has run.
 */
package com.bellator.identity.common.backend.util;

import com.bellator.common.logging.LoggingObject;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

public class BeanFactoryHolder extends LoggingObject implements BeanFactoryAware
{
	/**
	 * Shared by all instances, so the most recent setBeanFactory call wins.
	 */
	private static BeanFactory	beanFactory	= null;

	public void setBeanFactory(BeanFactory beanFactory) throws BeansException
	{
		BeanFactoryHolder.beanFactory = beanFactory;
		if (isDebugEnabled())
			debug("BeanFactory set to: " + BeanFactoryHolder.beanFactory);
	}

	static public final BeanFactory getBeanFactory()
	{
		return beanFactory;
	}
}
