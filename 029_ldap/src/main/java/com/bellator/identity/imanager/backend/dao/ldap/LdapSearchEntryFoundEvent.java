/*
 * Carries one found entry, a map from attribute name to list of values, from a search to its
 * listener.
 */
package com.bellator.identity.imanager.backend.dao.ldap;

import java.util.List;
import java.util.Map;

public class LdapSearchEntryFoundEvent extends LdapServerEvent {
	private Map<String,List> entry;
	
	public LdapSearchEntryFoundEvent(Object source, Map<String,List> entry) {
		super(source);
		
		this.entry = entry;
	}
	
	public Map<String,List> getEntry() {
		return entry;
	}
}
