package com.bellator.identity.imanager.backend.service;

import org.aopalliance.intercept.MethodInvocation;

/**
 * Hooks called before and after each intercepted call on a service.
 */
public interface Service {

	/**
	 * @param invocation the invocation
	 * @throws Exception the exception
	 */
	void beforeCall(MethodInvocation invocation) throws Exception;

	/**
	 * @param invocation the invocation
	 * @throws Exception the exception
	 */
	void afterCall(MethodInvocation invocation) throws Exception;
	
}
