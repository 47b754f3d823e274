package com.bellator.common.security;

/**
 * Base of the classes that hold security constants (such as the licence OIDs).
 */
public class TNTSecurityConstants {
}
