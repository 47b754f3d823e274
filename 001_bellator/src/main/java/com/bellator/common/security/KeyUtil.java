package com.bellator.common.security;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.openssl.PasswordFinder;

/**
 * Key helpers. Keys are written as PEM text (OpenSSL style: "RSA PRIVATE KEY", "PUBLIC KEY").
 * Reading takes PEM text, encrypted with a password or not, or bare Base64 of a PKCS#8 private
 * key or an X.509 public key (RSA).
 */
public final class KeyUtil {

	private static final String PEM_MARKER = "-----BEGIN";

	/** Algorithm of keys given as bare Base64. */
	private static final String BARE_KEY_ALGORITHM = "RSA";

	private KeyUtil() {
	}

	/**
	 * @param algorithm the key algorithm, e.g. "RSA"
	 * @param keySize the key size in bits
	 * @return a new key pair
	 */
	public static KeyPair generateKeyPair(String algorithm, int keySize) throws NoSuchAlgorithmException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
		generator.initialize(keySize, SecurityUtil.SECURE_RANDOM);
		return generator.generateKeyPair();
	}

	/**
	 * Makes a secret key from key material. DES and DESede keys take the length their cipher
	 * needs (8 and 24 bytes): shorter material is repeated to fill it, longer material is cut.
	 *
	 * @param algorithm the key algorithm, e.g. "DESede"
	 * @param keyBytes the key material
	 * @return the secret key
	 */
	public static SecretKey createSecretKey(String algorithm, byte[] keyBytes)
			throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException {
		KeySpec keySpec;
		if ("DESede".equalsIgnoreCase(algorithm) || "TripleDES".equalsIgnoreCase(algorithm)) {
			keySpec = new DESedeKeySpec(fit(keyBytes, DESedeKeySpec.DES_EDE_KEY_LEN));
		} else if ("DES".equalsIgnoreCase(algorithm)) {
			keySpec = new DESKeySpec(fit(keyBytes, DESKeySpec.DES_KEY_LEN));
		} else {
			return new SecretKeySpec(keyBytes, algorithm);
		}
		return SecretKeyFactory.getInstance(algorithm).generateSecret(keySpec);
	}

	/**
	 * @param text the key as PEM or bare Base64 text
	 * @return the key; for a PEM key pair, its private key
	 */
	public static Key decodeKey(String text) throws IOException, InvalidKeySpecException, NoSuchAlgorithmException {
		return decodeKey(text, null);
	}

	/**
	 * @param text the key as PEM or bare Base64 text
	 * @param password the password of an encrypted PEM key, or null
	 * @return the key; for a PEM key pair, its private key
	 * @throws IllegalArgumentException if a password is given and the key cannot be read with it,
	 *         or the text holds no key
	 * @throws IOException if the text cannot be read (e.g. an encrypted key and no password)
	 */
	public static Key decodeKey(String text, final char[] password)
			throws IOException, InvalidKeySpecException, NoSuchAlgorithmException {
		String keyText = text.trim();

		if (keyText.indexOf(PEM_MARKER) < 0) {
			byte[] der = Base64.getMimeDecoder().decode(keyText);
			KeyFactory keyFactory = KeyFactory.getInstance(BARE_KEY_ALGORITHM);
			try {
				return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(der));
			} catch (InvalidKeySpecException e) {
				return keyFactory.generatePublic(new X509EncodedKeySpec(der));
			}
		}

		PasswordFinder passwordFinder = password == null ? null : new PasswordFinder() {
			public char[] getPassword() {
				return password;
			}
		};
		PEMReader reader = new PEMReader(new StringReader(keyText), passwordFinder, SecurityUtil.PROVIDER.getName());
		Object pemObject;
		try {
			pemObject = reader.readObject();
		} catch (IOException e) {
			if (password != null) {
				throw new IllegalArgumentException("Failed to read the key with the given password", e);
			}
			throw e;
		} finally {
			reader.close();
		}

		if (pemObject instanceof KeyPair) {
			return ((KeyPair) pemObject).getPrivate();
		}
		if (pemObject instanceof Key) {
			return (Key) pemObject;
		}
		throw new IllegalArgumentException("The text holds no key");
	}

	/**
	 * @param key a private or public key
	 * @return the key as PEM text
	 * @throws IOException if the key cannot be encoded
	 */
	public static String encodeKey(Key key) throws IOException {
		StringWriter text = new StringWriter();
		PEMWriter writer = new PEMWriter(text, SecurityUtil.PROVIDER.getName());
		writer.writeObject(key);
		writer.close();
		return text.toString();
	}

	private static byte[] fit(byte[] keyBytes, int length) throws InvalidKeyException {
		if (keyBytes.length == 0) {
			throw new InvalidKeyException("No key material");
		}
		byte[] fitted = new byte[length];
		for (int i = 0; i < length; i++) {
			fitted[i] = keyBytes[i % keyBytes.length];
		}
		return fitted;
	}
}
