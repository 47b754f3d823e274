/*
 * Supplies JNDI helpers for subclasses that implement the single-server search. These cover
 * building subtree search controls, detecting and setting up paged results, turning each
 * SearchResult into an attribute map that always has a dn key, adding the SSL socket factory for
 * ldaps URIs, and merging attribute lists. Paging falls back to an unpaged search when the
 * server's root entry does not list the paged results control.
 */
package com.bellator.identity.imanager.backend.dao.ldap.impl;

import com.bellator.common.net.StaticDelegateSSLSocketFactory;
import com.bellator.identity.imanager.backend.dao.ldap.AbstractLdapServerDaoImpl;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

public abstract class AbstractJNDILdapServerDaoImpl extends AbstractLdapServerDaoImpl {
	
	private static final String LDAPS_PROTOCOL = "ldaps";
	
	/**
	 * A null attribute list leaves the JNDI default, which returns all attributes; the scope is
	 * always the whole subtree under the base.
	 */
	protected SearchControls createSearchControls(String[] returnedAtts) {
		SearchControls searchCtls = new SearchControls();
		
		if(returnedAtts != null) {
			searchCtls.setReturningAttributes(returnedAtts);
		}
		
		searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		
		return searchCtls;
	}
	
	/**
	 * Reads supportedcontrol from the root entry (the empty name) and compares each listed OID to
	 * controlOid by exact string match; a missing attribute counts as unsupported.
	 */
	protected boolean isControlSupported(LdapContext ctx, String controlOid) throws NamingException {
		debug("Checking for control: " + controlOid);
		
		// The OID of the paged results control is: 1.2.840.113556.1.4.319
		Attributes attrs = ctx.getAttributes("", new String[] { "supportedcontrol" });

		if (attrs != null) {
			Attribute attr = attrs.get("supportedcontrol");

			for (int i = 0; attr != null && i < attr.size(); i++) {
				if (attr.get(i).toString().equals(controlOid)) {
					debug("Control found");
					
					return true;
				}
			}
		}

		debug("Control not found");
		
		return false;
	}

	/**
	 * Returns the cookie from the last PagedResultsResponseControl in the array. It returns an
	 * empty array, never null, when no such control is present or the control has no cookie.
	 */
	protected byte[] parseControls(Control[] controls) throws NamingException {
		byte[] cookie = null;

		if (controls != null) {
			for (int i = 0; i < controls.length; i++) {
				if (controls[i] instanceof PagedResultsResponseControl) {
					PagedResultsResponseControl prrc = (PagedResultsResponseControl) controls[i];
					cookie = prrc.getCookie();
				}
			}
		}

		return (cookie == null) ? new byte[0] : cookie;

	}

	/**
	 * Returns null when pageSize is zero or negative, which means no request controls. A request
	 * without a cookie gets a non-critical control, so the server may ignore it; a request that
	 * carries a cookie gets a critical one.
	 */
	protected Control[] createControls(int pageSize, byte[] cookie)
			throws IOException {
		debug("Creating control, page size " + pageSize + ", cookie defined: " + (cookie != null));
		
		Control[] controls = null;
		
		if(pageSize > 0) {
			controls = new Control[1];
			controls[0] = (cookie != null ? new PagedResultsControl(pageSize,
					cookie, Control.CRITICAL) : new PagedResultsControl(
					pageSize, Control.NONCRITICAL));
		}
		
		return controls;
	}

	/**
	 * Turns a positive requested size into 0 when the server does not advertise paging, so
	 * createControls then sends no paging control. A size of zero or less skips the server check.
	 */
	protected int getPageSize(LdapContext ctx, int requestedPageSize) throws NamingException {
		int searchPageSize = requestedPageSize;
		
		// The OID of the paged results control is: 1.2.840.113556.1.4.319
		if(requestedPageSize > 0 && !isControlSupported(ctx, "1.2.840.113556.1.4.319")) {
			warn("Server does not support paging.  Disabling");

			searchPageSize = 0;
		}
		
		return searchPageSize;
	}
	
	/**
	 * Each attribute becomes a list of its values in server order, keyed by the attribute ID. For
	 * example, an entry that returns cn and mail yields the keys cn, mail and dn, where dn holds
	 * the single full name from getNameInNamespace.
	 */
	protected Map<String,List> parseResult(SearchResult result) throws NamingException {
		if(isDebugEnabled()) {
			debug("Processing entry with " + result.getAttributes().size() + " attributes");
		}
		
		Attributes attrs = result.getAttributes();
		
		Map<String,List> entry = new HashMap<String, List>(attrs.size());
		
		for (NamingEnumeration<String> attrIds = attrs.getIDs(); attrIds.hasMoreElements();) {
			String id = attrIds.nextElement();

			Attribute attr = attrs.get(id);
			
			if(isTraceEnabled()) {
				trace("Processing attribute: " + id + " with " + attr.size() + " values");
			}
			
			List attrValues = new ArrayList(attr.size());
			for(int i = 0; i < attr.size(); i++) {
				attrValues.add(attr.get(i));
			}
			
			if(isTraceEnabled()) {
				trace("Attribute: " + id + ", value: " + attrValues);
			}
			
			entry.put(id, attrValues);
		}

		// if we didn't find the DN attribute, insert it so clients know where the result came from
		if(!entry.containsKey(IMPLICIT_DN_ATTRIBUTE)) {
			if(isTraceEnabled()) {
				trace("Storing DN attribute: {}", result.getNameInNamespace());
			}
			
			// The key check is case-sensitive, so an attribute returned as DN still gets a
			// separate dn key.
			entry.put(IMPLICIT_DN_ATTRIBUTE, Arrays.asList(new String[] {result.getNameInNamespace()}));
		}
		
		return entry;
	}
	
	/**
	 * Only ldaps URIs, matched case-insensitively, get the socket factory property; other schemes
	 * leave env unchanged.
	 */
	protected void setCommonEnvironmentVariables(URI serverUri, Map<String,String> env) {
		// if using LDAPS, then set SSL properties
		if(serverUri.getScheme().equalsIgnoreCase(LDAPS_PROTOCOL)) {
			env.put("java.naming.ldap.factory.socket", StaticDelegateSSLSocketFactory.class.getName());
		}
	}
	
	/**
	 * Returns the union of both arrays with duplicates removed and null arrays skipped; HashSet
	 * order means the order of the result is not fixed. For example, {cn, jpegPhoto} and
	 * {jpegPhoto} give two names.
	 */
	protected String[] mergeAttributes(String[] stdAttrs, String[] binAttrs) {
		Set<String> attrs = new HashSet<String>();

		for (String[] attrAry : new String[][] { stdAttrs, binAttrs }) {
			if (attrAry != null) {
				for (String attr : attrAry) {
					attrs.add(attr);
				}
			}
		}
		
		return attrs.toArray(new String[0]);
	}
}
