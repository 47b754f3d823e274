package com.bellator.common.security;

/**
 * Something that supplies seed material for random number or key generation.
 */
public interface SeedSource {

	/**
	 * @return the seed bytes
	 */
	byte[] getSeed();
}
