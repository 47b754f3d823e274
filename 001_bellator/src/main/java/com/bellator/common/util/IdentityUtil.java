package com.bellator.common.util;

/**
 * Helpers for the identity data of audited connections.
 */
public final class IdentityUtil {

	/** Result of a connection accepted with identity. */
	private static final int ACCEPT_IDENT_STATUS = 32;

	/** Result of a connection rejected with identity. */
	private static final int REJECT_IDENT_STATUS = 110;

	/** Result of a connection with identity from an unknown realm. */
	private static final int UNKNOWN_REALM_STATUS = 160;

	/** Result of a connection with identity but no keys. */
	private static final int NO_KEYS_STATUS = 161;

	private IdentityUtil() {
	}

	/**
	 * Tells whether an audited connection's result code marks an identity-enabled connection,
	 * one that carries a realm: 32, 110, 160 and 161 (the codes the reports count as enabled).
	 */
	public static boolean isConnectionEnabled(int result) {
		return result == ACCEPT_IDENT_STATUS || result == REJECT_IDENT_STATUS || result == UNKNOWN_REALM_STATUS
				|| result == NO_KEYS_STATUS;
	}
}
