/*
 * Adds a station with no system ID, certificate or version to the manager, deletes the gateway's
 * activation certificate file, and runs RegistrationClient with the administrator's credentials
 * against the loopback address. It then reads the station back by its host name inside a
 * transaction and checks its version, its collector interface address, and that the activation
 * certificate file now equals the manager's.
 */
package com.bellator.identity.igateway.backend.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.bellator.identity.common.data.Gateway;
import com.bellator.identity.imanager.backend.dao.data.GatewayDao;
import com.bellator.identity.imanager.backend.server.GatewayTestSupport;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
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
 * RegistrationClient's command line registers a station (a collector the administrator added)
 * with the administrator's password, and the manager activates it.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class RegistrationClientTest {

	@Autowired
	private ApplicationContext context;

	@Value("${http.port}")
	private int httpPort;

	@Value("${activation.certificateFile}")
	private String activationCertificateFile;

	@Value("${gateway.activation.certificateFile}")
	private String gatewayActivationCertificateFile;

	@Before
	public void startServer() throws Exception {
		GatewayTestSupport.startServer(this.context, this.httpPort);
	}

	@Test
	public void registersStationAndActivatesIt() throws Exception {
		// A new ID in the host name keeps each run's station distinct, e.g. station17.test, whose
		// first label, station17, becomes the gateway name.
		final String hostname = "station" + GatewayTestSupport.newSid() + ".test";
		GatewayTestSupport.addGateway(this.context, hostname.split("\\.")[0], hostname, 0, null, null);
		// Removed so that the equality check at the end can pass only if registration writes the
		// file again.
		new File(this.gatewayActivationCertificateFile).delete();

		// The arguments are the tool's XML configuration, the station's host name, the manager
		// address, Default, and the administrator's name and password.
		Object[] run = GatewayTestSupport.runTool(RegistrationClient.class, Collections.<String, String>emptyMap(),
				"src/main/resources/tools/registration-client.xml", hostname, "127.0.0.1", "Default",
				GatewayTestSupport.ADMIN, GatewayTestSupport.adminPassword(this.context));
		// The first element must be 0, and the second, a string, is the failure message.
		assertEquals((String) run[1], 0, ((Integer) run[0]).intValue());

		// getByFqmn returns a list and the first match is taken, so the lookup throws if nothing
		// was stored under the host name.
		Gateway gateway = GatewayTestSupport.inTransaction(this.context, new TransactionCallback<Gateway>() {
			@Override
			@SuppressWarnings("unchecked")
			public Gateway doInTransaction(TransactionStatus status) {
				List<Gateway> gateways = ((GatewayDao<Gateway>) RegistrationClientTest.this.context
						.getBean("gatewayDao")).getByFqmn(hostname);
				return gateways.get(0);
			}
		});
		// the station's version and its management address as its collector interface
		assertEquals("6.5.0-1", gateway.getSoftwareVersion());
		assertNotNull(gateway.getCollectorInterface());
		assertEquals("127.0.0.1", gateway.getCollectorInterface().getIpAddress().getHostAddress());
		// activated: the gateway keeps the manager's activation certificate
		assertEquals(FileUtils.readFileToString(new File(this.activationCertificateFile), "UTF-8"),
				FileUtils.readFileToString(new File(this.gatewayActivationCertificateFile), "UTF-8"));
	}
}
