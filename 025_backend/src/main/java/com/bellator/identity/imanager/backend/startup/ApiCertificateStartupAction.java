/*
 * Makes sure at startup that the portal holds an API certificate, generating a self-signed one
 * with a 2048-bit RSA key valid for ten years when none is stored. The check and the save run in
 * one transaction, and a failure is logged without stopping startup.
 */
package com.bellator.identity.imanager.backend.startup;

import com.bellator.common.security.CertUtil;
import com.bellator.common.security.KeyUtil;
import com.bellator.identity.common.backend.startup.StartupAction;
import com.bellator.identity.common.data.Portal;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.util.Calendar;
import java.util.Date;

import org.bouncycastle.asn1.x509.X509Name;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

public class ApiCertificateStartupAction implements StartupAction {
	private static final Logger LOG = LoggerFactory.getLogger(ApiCertificateStartupAction.class);
	private PlatformTransactionManager transactionManager;
	private PortalDao portalDao;

	public PlatformTransactionManager getTransactionManager() {
		return transactionManager;
	}

	public void setTransactionManager(
			PlatformTransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}

	public PortalDao getPortalDao() {
		return portalDao;
	}

	public void setPortalDao(PortalDao portalDao) {
		this.portalDao = portalDao;
	}

	@Override
	public void onStartup() throws Exception {
		try {
			final TransactionTemplate tt = new TransactionTemplate(
					getTransactionManager());

			tt.execute(new TransactionCallbackWithoutResult() {
				@Override
				protected void doInTransactionWithoutResult(
						final TransactionStatus status) {
					try {
						final Portal portal = getPortalDao().getPortal();

						// An existing certificate is left as it is, so a new one is generated only
						// when the portal holds none.
						if (portal.getApiCertificate() == null) {
							if (LOG.isTraceEnabled()) {
								LOG.trace("Generating API certificate");
							}

							final KeyPair kp = KeyUtil
									.generateKeyPair(
											"RSA",
											2048);
							final Date startDate = new Date();
							final Calendar endCal = Calendar.getInstance();

							endCal.setTime(startDate);
							// Calendar adds ten calendar years, so leap days are counted, unlike a
							// fixed day count.
							endCal.add(Calendar.YEAR, 10);

							// No extensions are passed, unlike the activation certificate.
							portal.setApiCertificate(CertUtil
									.createSelfSignedCertificate(
											new X509Name(
													"CN=Stratusphere API Certificate"),
											startDate, endCal.getTime(), kp,
											true, null, "SHA256withRSA"));
							getPortalDao().save(portal);
						}
					} catch (final NoSuchAlgorithmException
							| CertificateParsingException
							| InvalidKeyException | NoSuchProviderException
							| SignatureException
							| CertificateEncodingException e) {
						// Wrapping the exception as unchecked lets it leave the callback, which
						// makes TransactionTemplate roll back before the outer catch sees it.
						throw new RuntimeException(e);
					}
				}
			});
		} catch (final RuntimeException e) {
			// Logs the wrapped cause when there is one, so crypto failures appear with their
			// original exception; startup continues either way.
			LOG.error("Failed to check/create API certification",
					e.getCause() != null ? e.getCause() : e);
		}
	}
}
