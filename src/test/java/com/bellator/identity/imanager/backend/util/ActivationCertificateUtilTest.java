/*
 * Runs ActivationCertificateUtil's command line with the tool's XML configuration, no extra
 * properties, and the arguments "false" and "42". It checks the exit code and the printed text.
 * The printed certificate is then compared with the activation certificate of the portal, which is
 * read in a transaction.
 */
package com.bellator.identity.imanager.backend.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bellator.common.security.CertUtil;
import com.bellator.identity.common.data.Portal;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;
import com.bellator.identity.imanager.backend.server.GatewayTestSupport;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

/**
 * ActivationCertificateUtil's command line prints the manager's activation certificate.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class ActivationCertificateUtilTest {

	@Autowired
	private ApplicationContext context;

	@Test
	public void printsActivationCertificate() throws Exception {
		// run[0] holds the exit code as an Integer and run[1] the printed text; the last argument,
		// 42, reappears in the output as "SID: 42".
		Object[] run = GatewayTestSupport.runTool(ActivationCertificateUtil.class,
				Collections.<String, String>emptyMap(), "src/main/resources/tools/activation-certificate.xml",
				"false", "42");
		String printed = (String) run[1];
		// The printed text is the assertion message, so a non-zero exit shows what the tool wrote.
		assertEquals(printed, 0, ((Integer) run[0]).intValue());

		Portal portal = GatewayTestSupport.inTransaction(this.context, new TransactionCallback<Portal>() {
			@Override
			public Portal doInTransaction(TransactionStatus status) {
				return ((PortalDao) ActivationCertificateUtilTest.this.context.getBean("portalDao")).getPortal();
			}
		});
		assertTrue(printed, printed.contains("SOAP_URI: https://"));
		assertTrue(printed, printed.contains("SID: 42"));
		// Whitespace is removed from both sides, so differences in line breaks between the
		// printout and CertUtil's encoding are ignored.
		assertTrue(printed, printed.replaceAll("\\s", "").contains(
				CertUtil.encodeCertificate(portal.getActivationCertificate()).replaceAll("\\s", "")));
	}
}
