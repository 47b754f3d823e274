package com.bellator.common.security;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;

/**
 * Signing, digests, encryption and key store helpers.
 * <p>
 * {@link #encrypt(byte[], Key, boolean)} encrypts with a secret key directly (the key's own
 * cipher, e.g. "DESede" is "DESede/ECB/PKCS5Padding"). With a public or private key it builds an
 * envelope: a fresh AES session key encrypts the data (AES/CBC/PKCS5Padding, random IV) and the
 * RSA key wraps the session key (RSA/ECB/PKCS1Padding). The envelope bytes are: version (1 byte,
 * 1), wrapped key length (2 bytes, big-endian), wrapped key, IV length (1 byte), IV, cipher text.
 * The matching key of the pair opens it through {@link #decrypt(byte[], Key, boolean)}. The
 * boolean of both says whether the bytes are Base64 text.
 * </p>
 */
public final class SecurityUtil {

	/**
	 * The BouncyCastle provider, registered with the JVM when this class loads.
	 */
	public static final Provider PROVIDER;

	/**
	 * Shared source of random numbers.
	 */
	public static final SecureRandom SECURE_RANDOM = new SecureRandom();

	private static final byte ENVELOPE_VERSION = 1;

	private static final String SESSION_KEY_ALGORITHM = "AES";

	private static final int SESSION_KEY_SIZE = 128;

	private static final String SESSION_CIPHER = "AES/CBC/PKCS5Padding";

	private static final String KEY_WRAP_CIPHER = "RSA/ECB/PKCS1Padding";

	/**
	 * Password-based cipher of {@link #encryptText(String, String)} (jasypt, random salt).
	 */
	private static final String TEXT_ENCRYPTION_ALGORITHM = "PBEWITHSHA256AND128BITAES-CBC-BC";

	private static final String DIGEST_ALGORITHM = "SHA-256";

	private static final int PEM_LINE_LENGTH = 64;

	static {
		Provider provider = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
		if (provider == null) {
			provider = new BouncyCastleProvider();
			Security.addProvider(provider);
		}
		PROVIDER = provider;
	}

	private SecurityUtil() {
	}

	/**
	 * Result of {@link SecurityUtil#encrypt} and {@link SecurityUtil#decrypt}.
	 */
	public static final class CryptResult {

		private final byte[] data;

		private CryptResult(byte[] data) {
			this.data = data;
		}

		/**
		 * @return the encrypted or decrypted bytes
		 */
		public byte[] getData() {
			return data;
		}
	}

	/**
	 * @param data the data to sign
	 * @param key the signing key
	 * @param algorithm the signature algorithm, e.g. "SHA256withRSA"
	 * @return the signature
	 */
	public static byte[] sign(byte[] data, PrivateKey key, String algorithm)
			throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		Signature signature = Signature.getInstance(algorithm);
		signature.initSign(key, SECURE_RANDOM);
		signature.update(data);
		return signature.sign();
	}

	/**
	 * @param data the signed data
	 * @param signatureBytes the signature
	 * @param key the public key of the signer
	 * @param algorithm the signature algorithm
	 * @return true if the signature is the signer's signature of the data
	 */
	public static boolean verifySignature(byte[] data, byte[] signatureBytes, PublicKey key, String algorithm)
			throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		Signature signature = Signature.getInstance(algorithm);
		signature.initVerify(key);
		signature.update(data);
		return signature.verify(signatureBytes);
	}

	/**
	 * Encrypts with a secret key directly, or in an envelope for a public or private key (see the
	 * class comment).
	 *
	 * @param data the plain data
	 * @param key the key
	 * @param base64 true to return Base64 text instead of binary
	 * @return the encrypted data
	 */
	public static CryptResult encrypt(byte[] data, Key key, boolean base64)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		byte[] encrypted;
		if (key instanceof SecretKey) {
			Cipher cipher = Cipher.getInstance(key.getAlgorithm());
			cipher.init(Cipher.ENCRYPT_MODE, key, SECURE_RANDOM);
			encrypted = cipher.doFinal(data);
		} else {
			KeyGenerator keyGenerator = KeyGenerator.getInstance(SESSION_KEY_ALGORITHM);
			keyGenerator.init(SESSION_KEY_SIZE, SECURE_RANDOM);
			SecretKey sessionKey = keyGenerator.generateKey();

			byte[] iv = new byte[16];
			SECURE_RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(SESSION_CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, sessionKey, new IvParameterSpec(iv), SECURE_RANDOM);
			byte[] cipherText = cipher.doFinal(data);

			Cipher wrapCipher = Cipher.getInstance(KEY_WRAP_CIPHER);
			wrapCipher.init(Cipher.WRAP_MODE, key, SECURE_RANDOM);
			byte[] wrappedKey = wrapCipher.wrap(sessionKey);

			ByteBuffer envelope = ByteBuffer.allocate(1 + 2 + wrappedKey.length + 1 + iv.length + cipherText.length);
			envelope.put(ENVELOPE_VERSION);
			envelope.putShort((short) wrappedKey.length);
			envelope.put(wrappedKey);
			envelope.put((byte) iv.length);
			envelope.put(iv);
			envelope.put(cipherText);
			encrypted = envelope.array();
		}
		return new CryptResult(base64 ? Base64.getEncoder().encode(encrypted) : encrypted);
	}

	/**
	 * Decrypts what {@link #encrypt(byte[], Key, boolean)} made.
	 *
	 * @param data the encrypted data
	 * @param key the key: the secret key, or the other key of the pair
	 * @param base64 true if the data is Base64 text
	 * @return the plain data
	 */
	public static CryptResult decrypt(byte[] data, Key key, boolean base64)
			throws InvalidEnvelopeException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, InvalidParameterSpecException, IllegalBlockSizeException,
			BadPaddingException {
		return decrypt(data, key, base64, null);
	}

	/**
	 * Decrypts data encrypted directly with the given cipher, or, with no cipher given, what
	 * {@link #encrypt(byte[], Key, boolean)} made.
	 *
	 * @param data the encrypted data
	 * @param key the key
	 * @param base64 true if the data is Base64 text
	 * @param algorithm the cipher transformation the data was encrypted with, e.g.
	 *        "DESede/ECB/NoPadding"; null for the defaults of {@link #encrypt(byte[], Key, boolean)}
	 * @return the plain data
	 */
	public static CryptResult decrypt(byte[] data, Key key, boolean base64, String algorithm)
			throws InvalidEnvelopeException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, InvalidParameterSpecException, IllegalBlockSizeException,
			BadPaddingException {
		byte[] encrypted = base64 ? Base64.getMimeDecoder().decode(data) : data;

		if (algorithm != null || key instanceof SecretKey) {
			Cipher cipher = Cipher.getInstance(algorithm != null ? algorithm : key.getAlgorithm());
			cipher.init(Cipher.DECRYPT_MODE, key);
			return new CryptResult(cipher.doFinal(encrypted));
		}

		ByteBuffer envelope = ByteBuffer.wrap(encrypted);
		if (envelope.remaining() < 4 || envelope.get() != ENVELOPE_VERSION) {
			throw new InvalidEnvelopeException("Not an encrypted envelope");
		}
		int wrappedKeyLength = envelope.getShort() & 0xffff;
		if (envelope.remaining() < wrappedKeyLength + 1) {
			throw new InvalidEnvelopeException("Envelope too short for its key");
		}
		byte[] wrappedKey = new byte[wrappedKeyLength];
		envelope.get(wrappedKey);
		int ivLength = envelope.get() & 0xff;
		if (envelope.remaining() < ivLength) {
			throw new InvalidEnvelopeException("Envelope too short for its IV");
		}
		byte[] iv = new byte[ivLength];
		envelope.get(iv);
		byte[] cipherText = new byte[envelope.remaining()];
		envelope.get(cipherText);

		Cipher unwrapCipher = Cipher.getInstance(KEY_WRAP_CIPHER);
		unwrapCipher.init(Cipher.UNWRAP_MODE, key);
		Key sessionKey = unwrapCipher.unwrap(wrappedKey, SESSION_KEY_ALGORITHM, Cipher.SECRET_KEY);

		AlgorithmParameters parameters = AlgorithmParameters.getInstance(SESSION_KEY_ALGORITHM);
		parameters.init(new IvParameterSpec(iv));
		Cipher cipher = Cipher.getInstance(SESSION_CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, sessionKey, parameters);
		return new CryptResult(cipher.doFinal(cipherText));
	}

	/**
	 * Encrypts the data in an envelope for the encryption key, then signs what is sent.
	 *
	 * @param data the plain data
	 * @param encryptionKey the recipient's public key
	 * @param base64Data true for the encrypted data as Base64 text
	 * @param signatureKey the sender's private key
	 * @param signatureAlgorithm the signature algorithm
	 * @param base64Signature true for the signature as Base64 text
	 * @return the encrypted data and the signature of those (possibly Base64) bytes
	 */
	public static byte[][] encryptAndSign(byte[] data, PublicKey encryptionKey, boolean base64Data,
			PrivateKey signatureKey, String signatureAlgorithm, boolean base64Signature)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, SignatureException {
		byte[] encrypted = encrypt(data, encryptionKey, base64Data).getData();
		byte[] signature = sign(encrypted, signatureKey, signatureAlgorithm);
		return new byte[][] { encrypted, base64Signature ? Base64.getEncoder().encode(signature) : signature };
	}

	/**
	 * Encrypts text with a password (jasypt, {@value #TEXT_ENCRYPTION_ALGORITHM}, random salt).
	 *
	 * @param text the plain text
	 * @param password the password
	 * @return the encrypted text, Base64
	 */
	public static String encryptText(String text, String password) {
		return createTextEncryptor(password).encrypt(text);
	}

	/**
	 * Decrypts what {@link #encryptText(String, String)} made.
	 *
	 * @param text the encrypted text
	 * @param password the password
	 * @return the plain text
	 */
	public static String decryptText(String text, String password) {
		return createTextEncryptor(password).decrypt(text);
	}

	private static StandardPBEStringEncryptor createTextEncryptor(String password) {
		StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
		encryptor.setProvider(PROVIDER);
		encryptor.setAlgorithm(TEXT_ENCRYPTION_ALGORITHM);
		encryptor.setPassword(password);
		return encryptor;
	}

	/**
	 * @param data the data
	 * @param algorithm the digest algorithm, e.g. "SHA-256"
	 * @return the digest of the data in lower-case hex
	 */
	public static String hashString(byte[] data, String algorithm) throws NoSuchAlgorithmException {
		return toHex(MessageDigest.getInstance(algorithm).digest(data));
	}

	/**
	 * @param text the text
	 * @return the {@value #DIGEST_ALGORITHM} digest of the text's UTF-8 bytes in lower-case hex;
	 *         the same text always gives the same digest
	 */
	public static String digest(String text) {
		try {
			return hashString(text.getBytes(StandardCharsets.UTF_8), DIGEST_ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(DIGEST_ALGORITHM + " is not available", e);
		}
	}

	/**
	 * Opens a key store file: PKCS#12 for ".p12" and ".pfx" files, otherwise the JVM's default
	 * type (which also reads JKS files).
	 *
	 * @param file the key store file
	 * @param password the key store password
	 * @return the loaded key store
	 */
	public static KeyStore openKeyStore(String file, char[] password)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		String lowerCaseName = file.toLowerCase();
		KeyStore keyStore = KeyStore.getInstance(lowerCaseName.endsWith(".p12") || lowerCaseName.endsWith(".pfx")
				? "PKCS12" : KeyStore.getDefaultType());
		InputStream in = new FileInputStream(file);
		try {
			keyStore.load(in, password);
		} finally {
			in.close();
		}
		return keyStore;
	}

	/**
	 * Wraps Base64 text in PEM style: the start tag, the text in lines of 64 characters, the end
	 * tag.
	 *
	 * @param base64 the Base64 text
	 * @param startTag the first line, e.g. "-----BEGIN CERTIFICATE-----"
	 * @param endTag the last line
	 * @return the formatted text
	 */
	public static String pemFormat(String base64, String startTag, String endTag) {
		String text = base64.replaceAll("\\s", "");
		StringBuilder pem = new StringBuilder(startTag).append('\n');
		for (int i = 0; i < text.length(); i += PEM_LINE_LENGTH) {
			pem.append(text, i, Math.min(text.length(), i + PEM_LINE_LENGTH)).append('\n');
		}
		return pem.append(endTag).append('\n').toString();
	}

	/**
	 * Undoes {@link #pemFormat(String, String, String)}: drops the "-----...-----" tags and all
	 * white space.
	 *
	 * @param pem the PEM-style text
	 * @return the Base64 text
	 */
	public static String pemUnformat(String pem) {
		return pem.replaceAll("-----[^-]*-----", "").replaceAll("\\s", "");
	}

	private static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			hex.append(Character.forDigit((bytes[i] >> 4) & 0xf, 16));
			hex.append(Character.forDigit(bytes[i] & 0xf, 16));
		}
		return hex.toString();
	}
}
