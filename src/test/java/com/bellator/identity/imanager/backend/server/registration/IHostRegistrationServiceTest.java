package com.bellator.identity.imanager.backend.server.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bellator.common.security.CertUtil;
import com.bellator.identity.common.ServiceException;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;
import com.bellator.identity.imanager.backend.service.IHostRegistrationService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.sql.DataSource;

import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.codehaus.xfire.XFire;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Agents register with the manager, check in with inspection reports, have their certificate
 * re-issued and ask for key-table updates, through the registration service as the context joins
 * it (transaction and service interceptors, the inspection-report listener).
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class IHostRegistrationServiceTest {

	private static final String SID_OID = "1.3.6.1.4.1.18956.13.6";

	@Autowired
	private ApplicationContext context;

	@Autowired
	@Qualifier("hostRegistrationService")
	private IHostRegistrationService service;

	@Autowired
	private PortalDao portalDao;

	@Autowired
	private DataSource dataSource;

	@Autowired
	private PlatformTransactionManager transactionManager;

	@Value("${reports.dir}")
	private String reportDirectory;

	@Value("${reports.batch.marker.file}")
	private String batchMarkerFile;

	@Value("${jms.inspection.queue}")
	private String inspectionQueue;

	private PublicKey managerKey;

	@Before
	public void activated() throws Exception {
		TestAgent.requireActivation(context);
		managerKey = new TransactionTemplate(transactionManager).execute(new TransactionCallback<PublicKey>() {
			@Override
			public PublicKey doInTransaction(TransactionStatus status) {
				return portalDao.getPortal().getActivationCertificate().getPublicKey();
			}
		});
	}

	/**
	 * A workstation registers through register (encrypted request, encrypted PEM answer),
	 * registerV3 (plain) and registerV4 (encrypted request, plain answer), and is the same machine
	 * each time.
	 */
	@Test
	public void registersAgents() throws Exception {
		TestAgent a = TestAgent.physical();
		a.certificate = CertUtil.decodeCertificate(a.decrypt(
				service.register(TestAgent.encrypt(a.certificateRequest(), managerKey), a.context())));
		assertRegistered(a);
		int sid = a.sid();

		a.registerV3(service);
		assertRegistered(a);
		assertEquals(sid, a.sid());

		a.certificate = CertUtil.decodeCertificate(Base64.getDecoder().decode(
				service.registerV4(TestAgent.encrypt(a.certificateRequest(), managerKey), a.context())));
		assertRegistered(a);
		assertEquals(sid, a.sid());
	}

	/** A virtual machine registers through registerVm, registerVmV3 and registerVmV4 and is found again by its VM id. */
	@Test
	public void registersVirtualMachines() throws Exception {
		TestAgent b = TestAgent.virtual();
		b.certificate = CertUtil.decodeCertificate(b.decrypt(
				service.registerVm(TestAgent.encrypt(b.certificateRequest(), managerKey), b.context())));
		assertRegistered(b);
		assertEquals(b.vmInfo, jdbc().queryForObject("select activationcode from tnt_config.node where sid = ?", String.class, b.sid()));
		int sid = b.sid();

		b.certificate = CertUtil.decodeCertificate(Base64.getDecoder().decode(
				service.registerVmV3(Base64.getEncoder().encodeToString(b.certificateRequest()), b.context())));
		assertRegistered(b);
		assertEquals(sid, b.sid());

		b.certificate = CertUtil.decodeCertificate(Base64.getDecoder().decode(
				service.registerVmV4(TestAgent.encrypt(b.certificateRequest(), managerKey), b.context())));
		assertRegistered(b);
		assertEquals(sid, b.sid());
	}

	/**
	 * Check-ins with inspection reports: getUpdatesV3 (compressed) and getUpdatesV2 (encrypted), one
	 * report each, then getUpdates (encrypted, certificate answer). The node's data lands in the
	 * database; each report goes to the file listener, which populates it (its applications land in
	 * the database) and writes it out (as JSON while the batch marker exists), with the local
	 * accounts, DEX and profile-disk statistics its state handlers parsed.
	 */
	@Test
	public void checksInWithInspectionReports() throws Exception {
		TestAgent a = TestAgent.physical().registerV3(service);
		long now = System.currentTimeMillis();
		String editor = "RegTest Editor " + now, viewer = "RegTest Viewer " + now;
		File marker = new File(batchMarkerFile);
		marker.createNewFile();
		long enqueued = jmsEnqueues();
		try {
			String v3 = service.getUpdatesV3(0, "gz", a.signed(TestAgent.gzipBase64(
					a.updateRequest(a.sid(), editor, now - 120000L, "Windows 10 Enterprise", true))), a.context());
			assertTrue(v3, v3.contains("<cert>"));
			assertEquals("Windows 10 Enterprise", osDescription(a));

			String v2 = service.getUpdatesV2(0, a.signed(TestAgent.encrypt(a.updateRequest(a.sid(), viewer, now - 60000L,
					"Windows 10 Pro", true).getBytes(StandardCharsets.UTF_8), managerKey)), a.context());
			assertTrue(v2, v2.contains("<cert>"));
			assertEquals("Windows 10 Pro", osDescription(a));
			assertEquals("both reports sent to queue " + inspectionQueue, enqueued + 2, jmsEnqueues());

			String json = waitForJson(a, now - 120000L);
			assertTrue("the reports of node " + a.sid() + " written as JSON to " + reportDirectory,
					json != null && waitForJson(a, now - 60000L) != null);
			assertTrue(json, json.contains("regtest-admin") && json.contains("regtest-dex-user") && json.contains("regtest-profile-disk"));
		} finally {
			marker.delete();
		}
		for (String application : new String[] { editor, viewer }) {
			assertEquals(application, 1, jdbc().queryForInt("select count(*) from tnt_config.desktop_app d join tnt_config.node_application na "
					+ "on na.desktop_app_id = d.id join tnt_config.node n on n.id = na.node_id where d.name = ? and n.sid = ?", application, a.sid()));
		}

		String v1 = service.getUpdates(a.signed(TestAgent.encrypt(a.updateRequest(a.sid(), null, 0, "Windows 10 Pro", false)
				.getBytes(StandardCharsets.UTF_8), managerKey)), a.context());
		assertEquals(Integer.toString(a.sid()), CertUtil.getStringExtension(CertUtil.decodeCertificate(a.decrypt(v1)), SID_OID));
	}

	/** Requests the manager refuses: a check-in signed with another key, a certificate update for an unknown SID. */
	@Test
	public void refusesForeignRequests() throws Exception {
		TestAgent a = TestAgent.physical().registerV3(service);
		TestAgent stranger = new TestAgent("stranger.agents.test", "10.20.0.99", null);
		String request = TestAgent.gzipBase64(a.updateRequest(a.sid(), null, 0, "Windows 10 Pro", true));
		try {
			service.getUpdatesV3(0, "gz", stranger.signed(request), stranger.context());
			fail("a check-in signed with another key is refused");
		} catch (ServiceException e) {
			assertEquals(1001, e.getErrorCode());
		}
		try {
			service.update("999999999", stranger.context());
			fail("a certificate update for an unknown SID is refused");
		} catch (ServiceException e) {
			assertEquals(1001, e.getErrorCode());
		}
	}

	/** update re-issues the certificate of a known SID; updatesAvailable compares key-table versions. */
	@Test
	public void updatesCertificateAndAnswersUpdatesAvailable() throws Exception {
		TestAgent a = TestAgent.physical().registerV3(service);
		X509Certificate reissued = CertUtil.decodeCertificate(a.decrypt(service.update(Integer.toString(a.sid()), a.context())));
		assertEquals(Integer.toString(a.sid()), CertUtil.getStringExtension(reissued, SID_OID));
		assertEquals(a.keyPair.getPublic(), reissued.getPublicKey());

		assertEquals(0, service.updatesAvailable(Long.toString(Long.MAX_VALUE), Integer.toString(a.sid()), a.context()));
		assertEquals(1, service.updatesAvailable("-1", Integer.toString(a.sid()), a.context()));
	}

	/** The service is exported: XFire writes its WSDL. */
	@Test
	public void exportsWsdl() throws Exception {
		ByteArrayOutputStream wsdl = new ByteArrayOutputStream();
		context.getBean("xfire", XFire.class).generateWSDL("IHostRegistrationService", wsdl);
		String text = wsdl.toString("UTF-8");
		assertTrue(text, text.contains("getUpdatesV3") && text.contains("registerVmV4") && text.contains("urn:TNT/IManager/CA"));
	}

	private void assertRegistered(TestAgent agent) throws Exception {
		assertEquals(agent.keyPair.getPublic(), agent.certificate.getPublicKey());
		assertEquals(agent.name, jdbc().queryForObject("select fqmn from tnt_config.node where sid = ?", String.class, agent.sid()));
	}

	private String osDescription(TestAgent agent) throws Exception {
		return jdbc().queryForObject("select o.description from tnt_config.node n join tnt_config.os o on o.id = n.os_id where n.sid = ?",
				String.class, agent.sid());
	}

	/** Waits for the JSON file of the node's report that ends at reportEnd (its name starts with the end time and node id) and reads it. */
	private String waitForJson(TestAgent agent, long reportEnd) throws Exception {
		String prefix = (reportEnd / 1000 * 1000) + "_" + jdbc().queryForInt("select id from tnt_config.node where sid = ?", agent.sid()) + "_";
		for (int i = 0; i < 60; i++) {
			File[] files = new File(reportDirectory).listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(".json"));
			if (files != null && files.length > 0) {
				return new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
			}
			Thread.sleep(500);
		}
		return null;
	}

	/** Messages sent to the inspection-report queue of the broker inside the server. */
	private long jmsEnqueues() throws Exception {
		return BrokerRegistry.getInstance().lookup("manager").getDestination(new ActiveMQQueue(inspectionQueue))
				.getDestinationStatistics().getEnqueues().getCount();
	}

	private JdbcTemplate jdbc() {
		return new JdbcTemplate(dataSource);
	}
}
