package com.bellator.common.security;

/**
 * Password generator that the password DAO can be given (its callers use it only as a property
 * type so far).
 */
public class PasswordGenerator {
}
