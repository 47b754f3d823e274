package com.bellator.identity.common.data;

/**
 * Types of encryption algorithms supported
 * 
 */
public enum EncryptionAlgorithm {
	//
	// Data Encryption Standard (56bit key)
	DES,
	//
	// Triple Data Encryption Standard (168bit key)
	TRIPLEDES,
	//
	// Blowfish
	BLOWFISH
}
