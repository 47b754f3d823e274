package com.bellator.identity.common.backend.service;

import com.bellator.identity.common.data.DataObjectFactory;
import com.bellator.identity.common.data.ServiceContext;
import com.bellator.identity.common.data.ServiceContextHolder;
import com.bellator.identity.common.data.User;

import org.acegisecurity.Authentication;
import org.acegisecurity.context.SecurityContext;
import org.acegisecurity.context.SecurityContextHolder;

/* A {@link ServiceContextHolder} that relies on Spring Security (Acegi) for building the {@link ServiceContext} for the current operation.
 *
 */

public class AcegiServiceContextHolder implements ServiceContextHolder {

	private DataObjectFactory dataObjectFactory;

	/**
	 * Returns null when there is no security context or it holds no authentication, so callers
	 * must handle null. Each call builds a new ServiceContext.
	 */
	public ServiceContext getServiceContext() {
		ServiceContext serviceContext = null;
		// Get the current Acegi Security context
		SecurityContext securityContext = SecurityContextHolder.getContext();
		if (securityContext != null && securityContext.getAuthentication() != null) {
			serviceContext = new ServiceContext();
			// Extract data for current user
			Authentication authentication = securityContext.getAuthentication();
			User user = null;
			// If user details have already been loaded then set user from those details or just populate user name
			if (authentication.getPrincipal() instanceof User) {
				user = (User) authentication.getPrincipal();
			} else {
				// When the principal is not a User, only the name is filled in. This path needs
				// the data object factory set, or it fails with a NullPointerException.
				user = getDataObjectFactory().createUser();
				user.setName(authentication.getName());
			}
			serviceContext.setUser(user);
		}
		return serviceContext;
	}

	public DataObjectFactory getDataObjectFactory() {
		return dataObjectFactory;
	}

	public void setDataObjectFactory(DataObjectFactory dataObjectFactory) {
		this.dataObjectFactory = dataObjectFactory;
	}
}
