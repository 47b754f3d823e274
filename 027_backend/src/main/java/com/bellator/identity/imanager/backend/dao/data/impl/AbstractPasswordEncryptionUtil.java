package com.bellator.identity.imanager.backend.dao.data.impl;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.security.KeyUtil;
import com.bellator.common.security.SecurityUtil;
import com.bellator.common.util.StringUtil;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;

import org.bouncycastle.util.encoders.Base64;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;

public abstract class AbstractPasswordEncryptionUtil 
		extends LoggingObject {

	/**
	 * Prefix marking passwords encrypted with the portal private key
	 * through {@link SecurityUtil#decrypt}--{@value}.
	 * 
	 * @see #JA_ENCRYPTED_PASSWORD_PREFIX
	 * @see #LEGACY_ENCRYPTION_ALGORITHM 
	 */
	private static final String NEW_ENCRYPTED_PASSWORD_PREFIX = "PASS:";
	
	/**
	 * Prefix marking passwords encrypted as text with the encoded portal
	 * private key--{@value}.
	 * 
	 *  @see #NEW_ENCRYPTED_PASSWORD_PREFIX
	 */
	private static final String JA_ENCRYPTED_PASSWORD_PREFIX = "JA:";
	
	/**
	 * Key used for the legacy password encryption.
	 * 
	 * @see #LEGACY_ENCRYPTION_ALGORITHM
	 */
	private static final String LEGACY_ENCRYPTION_KEY = "hs83km33:9dsf=x";
			
	/**
	 * The type of {@link SecretKey SecretKey} used for the legacy password
	 * encryption.
	 * 
	 * @see #LEGACY_ENCRYPTION_KEY
	 * @see #NEW_ENCRYPTED_PASSWORD_PREFIX
	 */
	private static final String LEGACY_SHARED_KEY_TYPE = "DESede";
	
	/**
	 * The algorithm used to decrypt passwords in the legacy format.
	 * 
	 * @see #LEGACY_ENCRYPTION_KEY
	 * @see #LEGACY_SHARED_KEY_TYPE
	 */
	private static final String LEGACY_ENCRYPTION_ALGORITHM = "DESede/ECB/NoPadding";
	
	/** 
	 * Maximum lifespan of a cache entry, in milliseconds.
	 */
	private static final long MAX_CACHE_ENTRY_LIFESPAN = 60 * 1000;
	
	/**
	 * Cache of decrypted passwords, stored obfuscated.
	 * 
	 * @see PasswordCacheEntry
	 * @see #getCachedDecryptedPassword(String)
	 * @see #setCachedDecryptedPassword(String, String)
	 */
	private Map<String, PasswordCacheEntry> decryptedPasswordCache;
	
	private SecretKey legacyEncryptionKey;
	
	private PrivateKey mgrPrivateKey;
	
	private PublicKey mgrPublicKey;
	
	private byte[] mgrKeyLock = new byte[]{};

	private long cacheObfuscationValue;
	
	/**
	 * Creates new instance.
	 */
	public AbstractPasswordEncryptionUtil() {
		super();
		this.cacheObfuscationValue = SecurityUtil.SECURE_RANDOM.nextLong();		
		this.decryptedPasswordCache = new HashMap<String, PasswordCacheEntry>();
	}
	
	/**
	 * @return the portal private key
	 */
	private PrivateKey getPortalPrivateKey() {
		synchronized(this.mgrKeyLock) {
			if ( this.mgrPrivateKey == null )
				initKeyMaterial();
			return this.mgrPrivateKey;
		}
	}
	
	private PublicKey getPortalPublicKey() {
		synchronized(this.mgrKeyLock) {
			if ( this.mgrPublicKey == null )
				initKeyMaterial();
			return this.mgrPublicKey;
		}
	}
	
	/**
	 * Sets the {@link #mgrPrivateKey}.
	 * @param key the new {@link #mgrPrivateKey}
	 */
	protected void setPortalPrivateKey(PrivateKey key) {
		synchronized(this.mgrKeyLock) {
			this.mgrPrivateKey = key;
		}
	}
	
	/**
	 * Sets the {@link #mgrPublicKey}.
	 * @param key the new {@link #mgrPublicKey}
	 */
	protected void setPortalPublicKey(PublicKey key) {
		synchronized(this.mgrKeyLock) {
			this.mgrPublicKey = key;
		}
	}
	
	/**
	 * Loads the portal key material ({@link #mgrPrivateKey} and
	 * {@link #mgrPublicKey}).
	 * <p>Subclasses provide the code necessary to load it.</p>
	 * 
	 * @throws DataAccessException for generic errors (e.g., mis-configuration).
	 */
	protected abstract void initKeyMaterial() throws DataAccessException;
	
	/**
	 * Encrypts the password, using the portal private key when available and
	 * the legacy key otherwise.
	 * @param adminPass the password to encrypt
	 * @return the encrypted password as a String
	 * @throws DataAccessException for generic JDBC errors
	 */
	public String encryptPassword(String adminPass)
		throws DataAccessException
	{
		String retVal = null;
		try {
			Key encryptionKey = getPortalPrivateKey();
			
			// no portal key, fall back to the legacy encryption
			if ( encryptionKey == null ) {
				retVal = new String(Base64.encode(SecurityUtil.encrypt(adminPass.getBytes(), this.getLegacyEncryptionKey(), false).getData()));
			}
			else {
				retVal = JA_ENCRYPTED_PASSWORD_PREFIX + SecurityUtil.encryptText(adminPass, StringUtil.newString(Base64.encode(encryptionKey.getEncoded())));
			}
					
		} catch (Exception e) {
			throw (e instanceof DataAccessException)
				? (DataAccessException) e
				: new DataAccessResourceFailureException("Error encrypting administrator password", e);
		}
		return retVal;
	}

	/**
	 * Decrypts the encrypted form of the password and returns the plaintext.
	 * <p><code>null</code> values are not allowed.</p>
	 * @param encAdminPass the encrypted password
	 * @return the plain text form of the password
	 * @throws SQLException if decryption fails
	 */
	public String decryptPassword(String encAdminPass)
		throws SQLException
	{
		return decryptPassword(encAdminPass, null);
	}

	/**
	 * Decrypts as {@link #decryptPassword(String)} does, with the given portal private key
	 * (e.g. that of a portal being loaded) in place of the stored one when it is not null.
	 */
	public String decryptPassword(String encAdminPass, PrivateKey portalKey)
		throws SQLException
	{
		String decryptedPass = null;
		String pass = encAdminPass;
		
		// is it encrypted using new method? (starting with "PASS:")
		boolean newEncFormat = pass.startsWith(NEW_ENCRYPTED_PASSWORD_PREFIX);
	
		// is it encrypted as text with the portal key? (starting with "JA:")
		boolean jaEncFormat = pass.startsWith(JA_ENCRYPTED_PASSWORD_PREFIX);
		
		// get rid of markers if present
		if ( newEncFormat )
			pass = pass.replaceAll(NEW_ENCRYPTED_PASSWORD_PREFIX, "");
		else if ( jaEncFormat )
			pass = pass.replaceAll(JA_ENCRYPTED_PASSWORD_PREFIX, "");
		
		try {			
			PrivateKey pk = portalKey != null ? portalKey : getPortalPrivateKey();
			
			// "PASS:" and unmarked (legacy) passwords are Base64 encoded cipher text
			if ( ! jaEncFormat ) {
				decryptedPass = new String(
					SecurityUtil.decrypt(
						Base64.decode(pass),
						newEncFormat ? pk : getLegacyEncryptionKey(),
						false,
						!newEncFormat ? LEGACY_ENCRYPTION_ALGORITHM : null
					).getData()
				).trim();
			}
			else {
				decryptedPass = SecurityUtil.decryptText(pass, StringUtil.newString(Base64.encode(pk.getEncoded())));
			}
		}
		catch (Exception e) {
			SQLException sqlE = new SQLException("Error decrypting administrator password");
			sqlE.initCause(e);
			throw sqlE;
		}
		
		return decryptedPass;
	}
	
	/**
	 * Getter for the private {@link #legacyEncryptionKey}, created on first use.
	 * @throws InvalidKeySpecException 
	 * @throws InvalidKeyException 
	 * @throws NoSuchAlgorithmException 
	 */
	private synchronized SecretKey getLegacyEncryptionKey()
		throws InvalidKeyException, 
			   InvalidKeySpecException, 
			   NoSuchAlgorithmException
	{
		if (this.legacyEncryptionKey == null) {
			this.legacyEncryptionKey = KeyUtil.createSecretKey(LEGACY_SHARED_KEY_TYPE, LEGACY_ENCRYPTION_KEY.getBytes());
		}
		
		return this.legacyEncryptionKey;
	}
	
	/**
	 * Cache the decrypted password under the supplied cache key. Passwords that are not
	 * {@link StringUtil#defined(String) defined} are not cached.
	 * @param cacheKey the cache key (chosen by the caller)
	 * @param password the password or <code>null</code>
	 */
	public void setCachedDecryptedPassword(String cacheKey, String password) {
		if (!StringUtil.defined(password)) {
			return;
		}
		byte[] strBytes = password.getBytes();
		long[] cacheValue = new long[strBytes.length];
		for(int i=0;i<strBytes.length; i++) {
			cacheValue[i] = strBytes[i] ^ cacheObfuscationValue ^ cacheKey.hashCode();
		}
		synchronized(this.decryptedPasswordCache) {
			this.decryptedPasswordCache.put(cacheKey, new PasswordCacheEntry(cacheValue));
		}
	}
	
	/**
	 * Clears all entries from the cache.
	 */
	public void clearCachedDecryptedPasswords() {
		synchronized(this.decryptedPasswordCache) {
			this.decryptedPasswordCache.clear();
		}
	}
	
	/**
	 * Get the decrypted password cached under the supplied cache key.
	 * @param cacheKey The cache key (chosen by the caller)
	 * @return The password or <code>null</code> if no password is cached for the key.
	 */
	public String getCachedDecryptedPassword(String cacheKey) {
		String password = null;
		PasswordCacheEntry pce = null;
		synchronized(this.decryptedPasswordCache) {
			pce = this.decryptedPasswordCache.get(cacheKey);
		}
		if (pce != null) {
			long[] cacheValue = pce.getValue();
			byte[] strBytes = new byte[cacheValue.length];
			for (int i=0; i<cacheValue.length; i++) {
				strBytes[i] = new Long(cacheValue[i] ^ cacheObfuscationValue ^ cacheKey.hashCode()).byteValue();
			}
			password = new String(strBytes);
		}
		return password;
	}
	
	private class PasswordCacheEntry {

		private Date lastAccessTime;
		private long[] value;
		
		public PasswordCacheEntry(long[] value) {
			setValue(value);
		}
		/**
		 * @return the lastAccessTime
		 */
		private Date getLastAccessTime() {
			return this.lastAccessTime;
		}
		/**
		 * @return the value
		 */
		public long[] getValue() {
			updateLastAccessTime();
			return this.value;
		}
		/**
		 * @param value the value to set
		 */
		public void setValue(long[] value) {
			this.value = value;
			updateLastAccessTime();
		}
		private void updateLastAccessTime() {
			this.lastAccessTime = new Date();
		}
	}
}
