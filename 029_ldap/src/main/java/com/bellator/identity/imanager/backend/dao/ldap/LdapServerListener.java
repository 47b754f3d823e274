/*
 * Callback that receives each entry a search finds and any error it reports.
 */
package com.bellator.identity.imanager.backend.dao.ldap;

public interface LdapServerListener {
	public void entryFound(LdapSearchEntryFoundEvent evt);
	
	public void errorOccurred(LdapServerErrorEvent evt);
}
