/*
 * Produces key material: random byte arrays from one shared SecureRandom, and HMAC-SHA1 digests of
 * a hex-encoded number. Each digest is 20 bytes and is keyed either by a caller's 20-byte master
 * key or by a fresh random key.
 */
package com.bellator.identity.common.data;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility methods for generating identity key values.
 *
 */
public class IdentityKeyUtil {

    public static final int LEGACY_BYTE_SIZE = 128;
    public static final int DEFAULT_BYTE_SIZE = 20;
    private static final String HMAC_ALGORITHM = "HmacSHA1";
    /**
     * Stays null if no provider offers HmacSHA1, because the exception is only printed.
     */
    private static KeyGenerator HMAC_KEY_FACTORY = null;
    static {
        try {
            HMAC_KEY_FACTORY = KeyGenerator.getInstance("HmacSHA1");
        } catch(NoSuchAlgorithmException e) {
            System.err.println(e);
        } 
    }
    
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final byte[] generateRandomBytes(int numBytes) {
        byte[] bytes = new byte[numBytes];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    public static final byte[] generateLegacyKeyValue() {
        return generateRandomBytes(LEGACY_BYTE_SIZE);
    }

    public static final byte[] generateMasterKeyValue() {
        return generateRandomBytes(DEFAULT_BYTE_SIZE);
    }

    private static final SecretKey generateSecretKey(final byte[] keyData)
    throws InvalidKeySpecException {
        return new SecretKeySpec(keyData, HMAC_ALGORITHM);
    }

    private static final SecretKey generateSecretKey() {
        return HMAC_KEY_FACTORY.generateKey();
    }

    private static byte[] generateMac(final SecretKey key,
    final String hashValue) throws InvalidKeyException,
    NoSuchAlgorithmException {
        final Mac hmac;
        hmac = Mac.getInstance(HMAC_ALGORITHM);
        hmac.init(key);
        // The text is encoded with the platform default charset before hashing.
        return hmac.doFinal(hashValue.getBytes());
    }

    // generate the per-node key value
    public static final byte[] generateAssetKeyValue(final byte[] masterKey,
    final int realmId, final Node node) throws InvalidKeyException,
    InvalidKeySpecException, NoSuchAlgorithmException {
        // The master key must be exactly DEFAULT_BYTE_SIZE (20) bytes, the size
        // generateMasterKeyValue() produces; null or any other length is rejected before any MAC
        // work.
        if (masterKey == null) {
            throw new IllegalArgumentException("master key must be defined");
        } else if (masterKey.length != DEFAULT_BYTE_SIZE) {
            throw new IllegalArgumentException("invalid master key size");
        }
        final SecretKey key = generateSecretKey(masterKey);
        // The MAC input is the node's sid in lowercase hex without padding: sid 255 gives "ff" and
        // -1 gives "ffffffff". One master key therefore yields a distinct value per sid.
        return generateMac(key, Integer.toHexString(node.getSid()));
    }

    // generate the global key value for a realm
    public static final byte[] generateGlobalKeyValue(final int realmId)
    throws InvalidKeyException, InvalidKeySpecException,
    NoSuchAlgorithmException {
        // A new random key is drawn on each call, so two calls for realm 10 both hash "a" but
        // return different values.
        return generateMac(generateSecretKey(), Integer.toHexString(realmId));
    }
}
