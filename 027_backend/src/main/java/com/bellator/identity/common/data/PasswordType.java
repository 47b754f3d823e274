package com.bellator.identity.common.data;

/**
 * What a stored password belongs to. Stored by name.
 */
public enum PasswordType {
	USER
}
