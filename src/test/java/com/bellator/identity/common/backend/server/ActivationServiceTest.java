/*
 * Calls the gateway side's ActivationService through the embedded server with the same XFire
 * client setup the manager uses, then checks the files the activation leaves on disk. One test
 * runs three calls in order: a plain activate, an activateV5 with hub and database addresses, and
 * an activateV4 whose job has no path. tntdb.conf is read first and written back in finally, so
 * later tests see the installed copy.
 */
package com.bellator.identity.common.backend.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.backend.service.ActivationService;
import com.bellator.identity.common.backend.util.XFireUtil;
import com.bellator.identity.common.data.CollectorRegistrationResponse;
import com.bellator.identity.common.data.FileUpdateJob;

import java.io.File;
import java.lang.reflect.Proxy;

import javax.activation.DataHandler;
import javax.annotation.Resource;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.FileUtils;
import org.codehaus.xfire.XFire;
import org.codehaus.xfire.client.Client;
import org.codehaus.xfire.client.XFireProxy;
import org.codehaus.xfire.client.XFireProxyFactory;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Activation over SOAP, as the manager calls it (XFireUtil's client, MTOM): ActivationService writes
 * the update job and calls ActivationCommandService.finishActivation over SOAP, which drops the
 * certificate left for activation, restarts the guard service and points tntdb.conf at the hub and
 * the database (through the stand-ins of service and /opt/tnt/bin/tntdbconf).
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class ActivationServiceTest {

	@Resource(name = "xfire")
	private XFire xfire;

	@Autowired
	private XFireUtil xfireUtil;

	@Value("${http.port}")
	private int port;

	@Value("${soap.base}")
	private String soapBase;

	@Value("${appliance.home}")
	private File applianceHome;

	@Value("${activation.certificate.path}")
	private File certificate;

	@Before
	public void startServer() throws Exception {
		BackendServer.start(xfire, port);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		BackendServer.stop();
	}

	@Test
	public void activationWritesTheJobAndFinishes() throws Exception {
		// The endpoint comes from the same ADDRESS_TO_REPLACE template as the manager's, pointed
		// at the loopback address the embedded server listens on.
		ActivationService service = (ActivationService) new XFireProxyFactory().create(
				xfireUtil.createJaxbService(ActivationService.class),
				soapBase.replace("ADDRESS_TO_REPLACE", "127.0.0.1") + "/ActivationService");
		Client client = ((XFireProxy) Proxy.getInvocationHandler(service)).getClient();
		xfireUtil.addDefaultClientProperties(client);
		// Passed as the job's path, so the service writes the attachment here and the test can
		// read it back.
		File target = new File(applianceHome, "comms/manager.pem");
		File guardLog = new File(applianceHome, "services/grd.log");
		File tntdbFile = new File(applianceHome, "tntdb.conf");
		String installedTntdb = FileUtils.readFileToString(tntdbFile, "UTF-8");
		try {
			// first activation (V1 through V5): the certificate left for activation goes, grd restarts
			FileUtils.writeStringToFile(certificate, "evaluation", "UTF-8");
			// The certificate is created and the guard log removed first, so the assertions below
			// see what this call did rather than leftovers.
			FileUtils.deleteQuietly(guardLog);
			service.activate(new FileUpdateJob(target.getPath(), data("first")));
			assertEquals("first", FileUtils.readFileToString(target, "UTF-8"));
			assertFalse(certificate.exists());
			assertTrue(FileUtils.readFileToString(guardLog, "UTF-8").contains("restart"));

			// with the hub and the database: tntdb.conf points at them, the answer tells the version
			CollectorRegistrationResponse response = service.activateV5(
					new FileUpdateJob(target.getPath(), data("second")), "127.0.0.2", "127.0.0.3");
			assertEquals("second", FileUtils.readFileToString(target, "UTF-8"));
			String tntdb = FileUtils.readFileToString(tntdbFile, "UTF-8");
			assertTrue(tntdb.contains("SOFTWARE_UPDATE_SITE=https://127.0.0.2/upgrades/latest\n"));
			assertTrue(tntdb.contains("PGHOST=127.0.0.3\n"));
			assertTrue(response.getVersion().startsWith("6.1.0-1"));
			assertTrue(response.isCollectCidData());
			assertFalse(response.isCollectNetData());

			// a job without a path is refused
			try {
				// A null path is refused by the service itself with code 1001; reaching fail()
				// means it was accepted.
				service.activateV4(new FileUpdateJob(null, data("third")), "127.0.0.2", "127.0.0.3");
				fail();
			} catch (ServiceException e) {
				assertEquals(1001, e.getErrorCode());
			}
		} finally {
			// Runs whatever the outcome: closes the client and restores tntdb.conf.
			xfireUtil.closeClient(client);
			FileUtils.writeStringToFile(tntdbFile, installedTntdb, "UTF-8");
		}
	}

	/**
	 * Wraps text as in-memory octet-stream bytes, so each job carries a known body to compare.
	 */
	private static DataHandler data(String text) throws Exception {
		return new DataHandler(new ByteArrayDataSource(text.getBytes("UTF-8"), "application/octet-stream"));
	}
}
