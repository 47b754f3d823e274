/*
 * Starts the backend SOAP server, calls SoftwareComponentsService through an XFire client proxy on
 * the loopback address, and changes the installed packages with the rpm command between calls to
 * see what getAppliedPatches reports. The single test walks three states in order: no patch
 * package installed, two patch packages beside an unrelated one, and an unreadable package store,
 * which is put back in place afterwards.
 */
package com.bellator.identity.common.backend.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.backend.service.SoftwareComponentsService;
import com.bellator.identity.common.backend.util.XFireUtil;
import com.bellator.identity.common.data.SoftwarePackage;

import java.io.File;
import java.util.List;

import javax.annotation.Resource;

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
 * The applied patches over SOAP: SoftwareComponentsService lists the installed packages whose names
 * match the patch pattern, as the package manager (rpm, its stand-in) tells them.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class SoftwareComponentsServiceTest {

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
	public void appliedPatchesAreListed() throws Exception {
		SoftwareComponentsService service = (SoftwareComponentsService) new XFireProxyFactory().create(
				xfireUtil.createJaxbService(SoftwareComponentsService.class),
				soapBase.replace("ADDRESS_TO_REPLACE", "127.0.0.1") + "/SoftwareComponentsService");

		// Removes the patch packages and bash first so that nothing matches; the service may
		// answer with null or an empty list, and both pass.
		rpm("-e", "tnt-patch", "tnt-patch-security", "bash");
		List<SoftwarePackage> patches = service.getAppliedPatches().getSoftwarePackages();
		assertTrue(patches == null || patches.isEmpty());

		rpm("-i", "tnt-patch-1.0-1", "bash-5.1-2", "tnt-patch-security-2.1-3");
		patches = service.getAppliedPatches().getSoftwarePackages();
		// Of the three packages installed, only the two tnt-patch ones are listed, in this order,
		// each with its name split from its version: tnt-patch-security-2.1-3 gives name
		// tnt-patch-security and version 2.1-3.
		assertEquals(2, patches.size());
		assertEquals("tnt-patch", patches.get(0).getPackageName());
		assertEquals("1.0-1", patches.get(0).getVersion());
		assertEquals("tnt-patch-security", patches.get(1).getPackageName());
		assertEquals("2.1-3", patches.get(1).getVersion());

		// the package database cannot be read
		File store = new File(applianceHome, "rpm");
		File aside = new File(applianceHome, "rpm.aside");
		// The store directory is moved aside and an empty regular file is created at its path;
		// because of the &&, no file is created if the move failed.
		assertTrue(store.renameTo(aside) && store.createNewFile());
		try {
			service.getAppliedPatches();
			fail();
		} catch (ServiceException e) {
			assertEquals(1002, e.getErrorCode());
		} finally {
			// The empty file is deleted before the directory is moved back, so that the directory
			// can take its path again.
			store.delete();
			aside.renameTo(store);
		}
	}

	/**
	 * Prefixes the arguments with rpm, sends the output to the test's own streams and waits; the
	 * exit status is not checked, so removing an absent package does not stop the test.
	 */
	private static void rpm(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = "rpm";
		System.arraycopy(args, 0, command, 1, args.length);
		new ProcessBuilder(command).inheritIO().start().waitFor();
	}
}
