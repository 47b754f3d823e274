/*
 * Holds one shared constant, the absolute path of a configuration file.
 */
package com.bellator.identity.common;

public final class IdentityConstants {

	public static final String TNTDB_CONF = "/etc/tntdb.conf";

}
