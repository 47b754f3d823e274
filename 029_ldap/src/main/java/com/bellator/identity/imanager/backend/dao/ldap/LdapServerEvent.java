/*
 * Base event for LDAP search notifications, recording only the source.
 */
package com.bellator.identity.imanager.backend.dao.ldap;

import java.util.EventObject;

public class LdapServerEvent extends EventObject {

	public LdapServerEvent(Object source) {
		super(source);
	}
}
