/*
 * Registers a fresh physical test agent and calls the three UID lookups of GetUIDService with
 * requests. Each request is encrypted with the public key of the portal's activation certificate
 * and signed with the agent's private key. Each answer is read by verifying the portal's signature
 * and then decrypting it with the agent's key. Auto-registration is switched on in its own
 * transaction around the lookups and off again in finally. An unknown user therefore gets a UID on
 * the first call and the same UID on the two later calls. A final request signed with a different
 * key pair must fail with error code 1902.
 */
package com.bellator.identity.imanager.backend.server.assignment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bellator.common.security.SecurityUtil;
import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.data.Portal;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;
import com.bellator.identity.imanager.backend.server.registration.TestAgent;
import com.bellator.identity.imanager.backend.service.GetUIDService;
import com.bellator.identity.imanager.backend.service.IHostRegistrationService;
import com.bellator.identity.imanager.backend.util.CidConstants;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * A registered machine asks for the UID of a user: the request is encrypted for the manager and
 * signed with the machine's key; the answer is encrypted for the machine and signed by the manager.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class GetUIDServiceTest {

	/**
	 * Captures the digits of the first UID element in a decrypted answer.
	 */
	private static final Pattern UID = Pattern.compile("<UID>(\\d+)</UID>");

	@Autowired
	private ApplicationContext context;

	@Autowired
	@Qualifier("getUIDService")
	private GetUIDService service;

	@Autowired
	@Qualifier("hostRegistrationService")
	private IHostRegistrationService registrationService;

	@Autowired
	private PortalDao portalDao;

	@Autowired
	private DataSource dataSource;

	@Autowired
	private PlatformTransactionManager transactionManager;

	@Before
	public void activated() throws Exception {
		TestAgent.requireActivation(context);
	}

	@Test
	public void returnsUidsForSignedRequests() throws Exception {
		// Registration through registerV3 gives the agent a SID and a key pair. The SID goes into
		// every request, and the key pair signs them.
		TestAgent machine = TestAgent.physical().registerV3(registrationService);
		Portal portal = portal();
		// A random eight-character suffix keeps the user new on each run. Its Windows SID is
		// derived from the name's hash code.
		String user = "uiduser-" + UUID.randomUUID().toString().substring(0, 8);
		String winSid = "S-1-5-21-1000-" + Math.abs(user.hashCode());

		setAutoRegistration(true);
		try {
			// a new user, by Windows SID: registered on the fly
			String uid = uid(machine, service.getUIDFromWinSID(request(machine, portal, user, winSid, machine.keyPair)));
			// The UID returned must equal the one stored for the identity whose policy identity
			// has this Windows SID. It is cast to text to compare with the string.
			assertEquals(uid, new JdbcTemplate(dataSource).queryForObject(
					"select i.uid::text from tnt_config.identity i join tnt_config.policyidentity p on p.id = i.id where p.uniqueosid = ?",
					String.class, winSid));
			// the same user again, by name and by SID: the same UID
			assertEquals(uid, uid(machine, service.getUIDFromFQUN(request(machine, portal, user, winSid, machine.keyPair))));
			assertEquals(uid, uid(machine, service.getUID(request(machine, portal, user, winSid, machine.keyPair))));
		} finally {
			// Switching it off in finally means a failed assertion still leaves the portal setting
			// as it was.
			setAutoRegistration(false);
		}

		// signed with another key: refused
		try {
			// Sent after auto-registration is off, and signed with a newly generated key pair
			// instead of the registered one.
			service.getUID(request(machine, portal, user, winSid, TestAgent.keyPair()));
			fail("a request signed with another key is refused");
		} catch (ServiceException e) {
			assertEquals(1902, e.getErrorCode());
		}
	}

	private String request(TestAgent machine, Portal portal, String user, String winSid, KeyPair signer) throws Exception {
		String xml = "<UIDRequestMessage><LUID>" + user + "</LUID><SID>" + machine.sid() + "</SID><RealmId>"
				+ portal.getRealmId() + "</RealmId><ClientData>" + machine.name + "</ClientData><WinSID>" + winSid
				+ "</WinSID></UIDRequestMessage>";
		// The result holds two parts: index 0 is the encrypted XML and index 1 its signature.
		byte[][] encryptedAndSigned = SecurityUtil.encryptAndSign(xml.getBytes(StandardCharsets.UTF_8),
				portal.getActivationCertificate().getPublicKey(), true, signer.getPrivate(), CidConstants.getSignatureAlgorithm(), true);
		// Both parts are turned into ASCII text and joined with '#', the same data#signature
		// layout that uid expects in the answer.
		return new String(encryptedAndSigned[0], StandardCharsets.US_ASCII) + "#" + new String(encryptedAndSigned[1], StandardCharsets.US_ASCII);
	}

	/** Checks the manager's signature, decrypts the answer and reads the UID from it. */
	private String uid(TestAgent machine, String response) throws Exception {
		// Part 0 is the encrypted data and part 1 the Base64 signature. The signature is checked
		// over the ASCII bytes of part 0 as sent, before decryption.
		String[] dataAndSignature = response.split("#");
		assertTrue("signed by the manager", SecurityUtil.verifySignature(dataAndSignature[0].getBytes(StandardCharsets.US_ASCII),
				Base64.getDecoder().decode(dataAndSignature[1]), portal().getActivationCertificate().getPublicKey(),
				CidConstants.getSignatureAlgorithm()));
		String xml = new String(machine.decrypt(dataAndSignature[0]), StandardCharsets.UTF_8);
		Matcher matcher = UID.matcher(xml);
		assertTrue(xml, matcher.find());
		return matcher.group(1);
	}

	/**
	 * Reads the portal in its own transaction, so each call sees the committed state.
	 */
	private Portal portal() {
		return new TransactionTemplate(transactionManager).execute(new TransactionCallback<Portal>() {
			@Override
			public Portal doInTransaction(TransactionStatus status) {
				return portalDao.getPortal();
			}
		});
	}

	/**
	 * Reads, changes and saves the portal in one transaction, so the setting is committed before
	 * the service call that depends on it.
	 */
	private void setAutoRegistration(final boolean on) {
		new TransactionTemplate(transactionManager).execute(new TransactionCallback<Object>() {
			@Override
			public Object doInTransaction(TransactionStatus status) {
				Portal portal = portalDao.getPortal();
				portal.setAutoRegistrationOn(on);
				return portalDao.save(portal);
			}
		});
	}
}
