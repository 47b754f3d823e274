package com.bellator.common.security;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts the certificates that a key store provides, through the JVM's standard trust manager.
 * Without a key store the JVM's default trusted certificates are used. Set to trust all, it
 * accepts every certificate chain.
 */
public class CertificateProviderTrustManager implements X509TrustManager {

	private final X509TrustManager standardTrustManager;

	private final boolean trustAll;

	/**
	 * @param keyStore the trusted certificates, or null for the JVM's default ones
	 * @param trustAll true to accept every certificate chain
	 */
	public CertificateProviderTrustManager(KeyStore keyStore, boolean trustAll)
			throws KeyStoreException, NoSuchAlgorithmException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore);
		X509TrustManager x509TrustManager = null;
		for (TrustManager trustManager : factory.getTrustManagers()) {
			if (trustManager instanceof X509TrustManager) {
				x509TrustManager = (X509TrustManager) trustManager;
				break;
			}
		}
		if (x509TrustManager == null) {
			throw new NoSuchAlgorithmException("No X.509 trust manager available");
		}
		this.standardTrustManager = x509TrustManager;
		this.trustAll = trustAll;
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (!trustAll) {
			standardTrustManager.checkClientTrusted(chain, authType);
		}
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (!trustAll) {
			standardTrustManager.checkServerTrusted(chain, authType);
		}
	}

	public X509Certificate[] getAcceptedIssuers() {
		return trustAll ? new X509Certificate[0] : standardTrustManager.getAcceptedIssuers();
	}

	/**
	 * @return true if every certificate chain is accepted
	 */
	protected boolean isTrustAll() {
		return trustAll;
	}
}
