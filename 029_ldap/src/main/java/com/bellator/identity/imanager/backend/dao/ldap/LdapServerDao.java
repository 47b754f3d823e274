/*
 * Contract for searching LDAP servers, either blocking for the full result set or in the
 * background with entries pushed to a listener and tracked by a returned UUID. It also has a
 * canAuthenticate check that takes server URLs, admin credentials and a user DN.
 */
package com.bellator.identity.imanager.backend.dao.ldap;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.dao.DataAccessException;

public interface LdapServerDao {
	/**
	 * Key under which the JNDI implementation stores an entry's distinguished name when the server
	 * returned no such attribute.
	 */
	static final String IMPLICIT_DN_ATTRIBUTE = "dn"; 
	
	public boolean isAsynchronousSearchActive(UUID searchIdentifier) throws DataAccessException;
	
	public Collection<Map<String,List>> search(URI[] serverUrls, String adminName, String adminPassword,
			String searchBase, String searchFilter, String[] returnedAtts, String[] binaryAtts, int pageSize) throws DataAccessException;
	
	public UUID searchAsynchronous(URI[] serverUrls, String adminName, String adminPassword,
			String searchBase, String searchFilter, String[] returnedAtts, String[] binaryAtts, int pageSize,
			LdapServerListener searchListener) throws DataAccessException;

	public boolean canAuthenticate(URI[] serverUrls, String adminName,
			String adminPassword, String userDn) throws DataAccessException;
}
