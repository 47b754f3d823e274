package com.bellator.identity.imanager.backend.dao.ldap;

/**
 * Carries the error that ended or interrupted a search.
 */
public class LdapServerErrorEvent extends LdapServerEvent {
	private Exception error;
	
	public LdapServerErrorEvent(Object source, Exception error) {
		super(source);
		
		this.error = error;
	}
	
	public Exception getError() {
		return error;
	}
}
