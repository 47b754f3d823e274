/*
 * Checks what the context start left behind after the evaluation activation ran. The portal is
 * read in a transaction, and its activation certificate must name the evaluation organisation and
 * be valid for exactly 15 days. It must carry an activation key and an API certificate. The
 * licence must be an evaluation licence with one gateway, and the configured state and certificate
 * files must exist. The certificate file must carry a SOAP URI and the certificate's encoding.
 */
package com.bellator.identity.imanager.backend.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bellator.common.security.CertUtil;
import com.bellator.identity.common.data.License;
import com.bellator.identity.common.data.Portal;
import com.bellator.identity.imanager.backend.dao.data.LicenseDao;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;
import com.bellator.identity.imanager.backend.server.GatewayTestSupport;

import java.io.File;
import java.security.cert.X509Certificate;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

/**
 * At its first start the server activates itself for evaluation (ActivationStartupAction).
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class ActivationStartupActionTest {

	@Autowired
	private ApplicationContext context;

	@Value("${activation.stateFile}")
	private String stateFile;

	@Value("${activation.certificateFile}")
	private String certificateFile;

	@Test
	public void serverActivatesItselfForEvaluation() throws Exception {
		// Only the DAO read runs inside the callback; the certificate and key getters are used
		// after it returns.
		Portal portal = GatewayTestSupport.inTransaction(this.context, new TransactionCallback<Portal>() {
			@Override
			public Portal doInTransaction(TransactionStatus status) {
				return ((PortalDao) ActivationStartupActionTest.this.context.getBean("portalDao")).getPortal();
			}
		});
		X509Certificate certificate = portal.getActivationCertificate();
		assertNotNull("activation certificate", certificate);
		assertTrue(certificate.getSubjectX500Principal().getName(), certificate.getSubjectX500Principal()
				.getName().contains("O=Evaluation License"));
		// 15 × 24 × 60 × 60 × 1000 = 1,296,000,000 ms; the validity span must match this to the
		// millisecond.
		assertEquals(15L * 24 * 60 * 60 * 1000, certificate.getNotAfter().getTime() - certificate.getNotBefore().getTime());
		assertNotNull("activation key", portal.getActivationKey());

		// Unlike the portal, the licence is read without a transaction callback.
		License licence = ((LicenseDao) this.context.getBean("licenseDao")).getLicense();
		assertTrue(licence.isEvaluation());
		assertEquals(1, licence.getMaximumNumberOfGateways());

		// Both file paths come from the activation.* properties injected above.
		assertTrue(new File(this.stateFile).exists());
		String written = FileUtils.readFileToString(new File(this.certificateFile), "UTF-8");
		assertTrue(written, written.startsWith("SOAP_URI: https://"));
		// Whitespace is stripped from both sides, so the way the encoded certificate is wrapped
		// over lines in the file does not matter.
		assertTrue(written.replaceAll("\\s", "").contains(CertUtil.encodeCertificate(certificate).replaceAll("\\s", "")));

		// the API certificate of ApiCertificateStartupAction
		assertNotNull("API certificate", portal.getApiCertificate());
	}
}
