/*
 * Exercises the gateway notification service in two ways: through an XFire SOAP proxy against the
 * local HTTP server that each test starts first, and directly as the context's Spring bean.
 * Gateways are written to the database through GatewayTestSupport in their own transactions and
 * read back the same way after each call, so the assertions see what the service committed. Each
 * run draws a fresh system ID and derives names from it, so rows left by earlier runs do not clash
 * with the ones a test creates.
 */
package com.bellator.identity.imanager.backend.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bellator.common.security.KeyUtil;
import com.bellator.common.security.SecurityUtil;
import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.backend.service.GatewayNotificationService;
import com.bellator.identity.common.backend.util.XFireUtil;
import com.bellator.identity.common.data.Gateway;
import com.bellator.identity.common.data.GatewayOnlineNotificationMessage;
import com.bellator.identity.common.data.GatewayRegistrationNotificationMessage;
import com.bellator.identity.imanager.backend.dao.data.GatewayDao;

import java.net.InetAddress;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.Date;

import org.codehaus.xfire.client.XFireProxyFactory;
import org.junit.Before;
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
 * GatewayNotificationService as the gateways call it: online messages (signature checked, version
 * stored) and collector registrations within the licence's gateway limit.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class GatewayNotificationServiceTest {

	@Autowired
	private ApplicationContext context;

	/**
	 * Port of the local HTTP server; the proxy URL below is built from it, so it must be the port
	 * the server listens on.
	 */
	@Value("${http.port}")
	private int httpPort;

	@Before
	public void startServer() throws Exception {
		// Runs before each test, so the services are listening before the first proxy call reaches
		// them.
		GatewayTestSupport.startServer(this.context, this.httpPort);
	}

	@Test
	public void gatewayOnlineUpdatesVersionAndBadSignatureIsRefused() throws Exception {
		// The gateway's own key pair: its public half goes into the stored certificate, and its
		// private half signs the accepted message.
		KeyPair keys = KeyUtil.generateKeyPair("RSA", 2048);
		int sid = GatewayTestSupport.newSid();
		// Name and FQMN derive from the SID, e.g. SID 1234567 gives gateway online1234567 at
		// online1234567.test. It starts at version 6.0.0-1, so an update to 6.5.1-2 is visible.
		GatewayTestSupport.addGateway(this.context, "online" + sid, "online" + sid + ".test", sid,
				GatewayTestSupport.certificate(keys, "online" + sid), "6.0.0-1");

		XFireUtil xfireUtil = (XFireUtil) this.context.getBean("xfireUtil");
		// Calls go through SOAP over HTTP, so the message and its signature are serialized as a
		// gateway would send them.
		GatewayNotificationService service = (GatewayNotificationService) new XFireProxyFactory().create(
				xfireUtil.createJaxbService(GatewayNotificationService.class),
				"http://127.0.0.1:" + this.httpPort + "/services/GatewayNotificationService");

		// Signed with the key whose certificate was stored, so the service accepts it and stores
		// the new version, which the next line reads back in a fresh transaction.
		service.notify(onlineMessage(sid, "6.5.1-2", keys.getPrivate()));
		assertEquals("6.5.1-2", GatewayTestSupport.gatewayBySid(this.context, sid).getSoftwareVersion());

		try {
			// Same SID, but signed with a newly generated key that matches no stored certificate;
			// the service must throw, and the ServiceException reaches the client with its error
			// code.
			service.notify(onlineMessage(sid, "6.9.0-1", KeyUtil.generateKeyPair("RSA", 2048).getPrivate()));
			fail("a message signed with another key was taken");
		} catch (ServiceException e) {
			assertEquals(2402, e.getErrorCode());
		}
		// The refused message must change nothing: the version stays at what the accepted message
		// set, not 6.9.0-1.
		assertEquals("6.5.1-2", GatewayTestSupport.gatewayBySid(this.context, sid).getSoftwareVersion());
	}

	@Test
	public void registrationPastLicensedGatewayCountIsRefused() throws Exception {
		// the evaluation licence allows one gateway: the manager's own; a collector no gateway has
		// the name or address of is a new one
		final String hostname = "collector" + GatewayTestSupport.newSid() + ".test";
		// The message carries the administrator's name and a password that adminPassword has just
		// stored, so the credentials match the stored ones.
		GatewayRegistrationNotificationMessage message = new GatewayRegistrationNotificationMessage();
		message.setHostname(hostname);
		// An address from a range reserved for documentation, so it matches no gateway's address.
		message.setIpAddress(InetAddress.getByName("192.0.2.10"));
		message.setVersion("6.5.0-1");
		message.setTrustedNetworkName("Default");
		message.setAdminName(GatewayTestSupport.ADMIN);
		message.setAdminPass(GatewayTestSupport.adminPassword(this.context));
		message.setCollectNetworkData(true);
		// Called on the Spring bean directly rather than through SOAP, so the ServiceException
		// reaches the test without crossing the wire.
		try {
			((GatewayNotificationService) this.context.getBean("gatewayNotificationService")).notify(message);
			fail("registered past the licence's gateway limit");
		} catch (ServiceException e) {
			assertEquals(2406, e.getErrorCode());
		}
		// The refusal must not have saved the collector: no gateway carries its hostname as FQMN,
		// checked in a separate transaction.
		assertTrue(GatewayTestSupport.inTransaction(this.context, new TransactionCallback<Boolean>() {
			@Override
			@SuppressWarnings("unchecked")
			public Boolean doInTransaction(TransactionStatus status) {
				return ((GatewayDao<Gateway>) GatewayNotificationServiceTest.this.context.getBean("gatewayDao"))
						.getByFqmn(hostname).isEmpty();
			}
		}));
	}

	/**
	 * An online message as a gateway's SetSoftwareVersionStartupAction makes it.
	 */
	private static GatewayOnlineNotificationMessage onlineMessage(int sid, String version, PrivateKey key)
			throws Exception {
		GatewayOnlineNotificationMessage message = new GatewayOnlineNotificationMessage();
		message.setStartupTime(new Date());
		message.setSystemId(sid);
		message.setVersion(version);
		message.setIsNetworkCollector(true);
		// The signed payload is 256 random bytes, so each message signs different data and only
		// the key passed in decides whether the signature checks out.
		byte[] data = new byte[256];
		SecurityUtil.SECURE_RANDOM.nextBytes(data);
		message.setSignedData(data);
		// SHA256withRSA fits the 2048-bit RSA keys made in the test; the first test expects the
		// signature to be accepted only with the key whose certificate was stored.
		message.setSignature(SecurityUtil.sign(data, key, "SHA256withRSA"));
		return message;
	}
}
