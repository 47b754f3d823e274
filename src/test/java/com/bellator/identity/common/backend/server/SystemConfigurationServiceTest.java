/*
 * Drives SystemConfigurationService through an XFire client proxy against the backend server
 * started here. One test checks, in turn, that time zone and host name changes read back, that a
 * root password is stored as its SHA-256 hex digest, that the version matches the release file,
 * that DHCP counts as active while a process named dhclient runs, and that a manager address is
 * checked for an answering server. The configuration read first is written back in a finally
 * block, so a failed check does not leave the appliance changed.
 */
package com.bellator.identity.common.backend.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bellator.identity.common.backend.service.SystemConfigurationService;
import com.bellator.identity.common.backend.util.XFireUtil;
import com.bellator.identity.common.data.ApplianceConfiguration;
import com.bellator.identity.common.data.DefaultAppliancePasswords;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Resource;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.codehaus.xfire.XFire;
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
 * The appliance configuration over SOAP: SystemConfigurationService, called through XFireUtil's
 * client, forwards to SystemConfigurationCommandService over SOAP, which runs the console tool
 * (/opt/tnt/bin/mgrconfig, its stand-in) and reads tntdb.conf.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class SystemConfigurationServiceTest {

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

	@Before
	public void startServer() throws Exception {
		BackendServer.start(xfire, port);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		BackendServer.stop();
	}

	@Test
	public void configurationPasswordsVersionTimeZonesAndDhcp() throws Exception {
		SystemConfigurationService service = (SystemConfigurationService) new XFireProxyFactory().create(
				xfireUtil.createJaxbService(SystemConfigurationService.class),
				soapBase.replace("ADDRESS_TO_REPLACE", "127.0.0.1") + "/SystemConfigurationService");

		// Kept so that the finally block can restore the appliance whatever the loop asserts.
		ApplianceConfiguration installed = service.getConfiguration();
		try {
			// Each pair is a time zone and a host name; two pairs in turn mean the second write
			// has to replace values set by the first.
			for (String[] input : new String[][] {{"Europe/Paris", "gw-one"}, {"America/New_York", "gw-two"}}) {
				ApplianceConfiguration configuration = service.getConfiguration();
				configuration.setTimeZone(input[0]);
				configuration.setHostName(input[1]);
				service.setConfiguration(configuration);
				configuration = service.getConfiguration();
				assertEquals(input[0], configuration.getTimeZone());
				assertEquals(input[1], configuration.getHostName());
				// The zone that was set must also be among the zones the service offers.
				assertTrue(service.getSupportedTimeZones().contains(input[0]));
			}
		} finally {
			service.setConfiguration(installed);
		}

		DefaultAppliancePasswords passwords = new DefaultAppliancePasswords();
		passwords.setRootPassword("root-secret");
		service.setAppliancePasswords(passwords);
		// The password file under appliance.home must hold root= followed by the SHA-256 hex
		// digest of the plain password, not the password itself.
		assertTrue(FileUtils.readFileToString(new File(applianceHome, "mgrconfig/passwords"), "UTF-8")
				.contains("root=" + DigestUtils.sha256Hex("root-secret")));

		String release = FileUtils.readFileToString(new File(applianceHome, "release"), "UTF-8").trim();
		// The version must start with the last space-separated word of the release file; a release
		// line ending in 2.0 accepts a version such as 2.0-4.
		assertTrue(service.getVersion().startsWith(release.substring(release.lastIndexOf(' ') + 1)));

		// DHCP is active while a dhclient runs
		assertFalse(service.isDhcpActive());
		// A symbolic link named dhclient that points to /bin/sleep, in a fresh temporary
		// directory, gives a process of that name without starting a DHCP client.
		Path dhclient = Files.createSymbolicLink(Files.createTempDirectory("dhcp").resolve("dhclient"),
				Paths.get("/bin/sleep"));
		Process process = new ProcessBuilder(dhclient.toString(), "60").start();
		try {
			// pidof exits with 0 once a process of that name exists; the loop polls every 50 ms
			// until the started process shows up, with no upper limit.
			while (new ProcessBuilder("/sbin/pidof", "dhclient").start().waitFor() != 0) {
				Thread.sleep(50);
			}
			assertTrue(service.isDhcpActive());
		} finally {
			// Ends the 60-second sleep early so that no dhclient process outlives the test.
			process.destroy();
		}

		// a manager address is refused where no server answers
		assertTrue(service.isManagerAddressValid("127.0.0.1"));
		// The second address is expected to be refused, since no server is started on it here.
		assertFalse(service.isManagerAddressValid("127.0.0.9"));
	}
}
