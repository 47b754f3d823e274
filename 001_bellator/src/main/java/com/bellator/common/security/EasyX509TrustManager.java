package com.bellator.common.security;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A {@link CertificateProviderTrustManager} that also accepts a server's self-signed certificate
 * (a chain of one certificate) while it is within its validity dates.
 */
public class EasyX509TrustManager extends CertificateProviderTrustManager {

	/**
	 * @param keyStore the trusted certificates, or null for the JVM's default ones
	 * @param trustAll true to accept every certificate chain
	 */
	public EasyX509TrustManager(KeyStore keyStore, boolean trustAll) throws KeyStoreException, NoSuchAlgorithmException {
		super(keyStore, trustAll);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (!isTrustAll() && chain != null && chain.length == 1) {
			chain[0].checkValidity();
		} else {
			super.checkServerTrusted(chain, authType);
		}
	}
}
