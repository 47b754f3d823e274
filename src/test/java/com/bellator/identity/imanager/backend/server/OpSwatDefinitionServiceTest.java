/*
 * Checks the definition lookup service over SOAP against the HTTP server, which is started before
 * each test together with a fresh proxy. The lookups narrow step by step: vendors for an OS and
 * component type, then the products of one vendor, then the versions of one product. Each result
 * is compared as an ordered list, so the test fixes both the content of the definition tables and
 * the order in which the service returns it. An OS and type pair without a table must be refused
 * with an error, not answered with an empty result.
 */
package com.bellator.identity.imanager.backend.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.backend.util.XFireUtil;
import com.bellator.identity.imanager.backend.service.OpSwatDefinitionService;

import java.util.ArrayList;
import java.util.Arrays;

import org.codehaus.xfire.client.XFireProxyFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * OpSwatDefinitionService over SOAP: vendors, products and versions read from the shipped OPSWAT
 * definition tables (src/main/resources/opswat).
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class OpSwatDefinitionServiceTest {

	@Autowired
	private ApplicationContext context;

	/**
	 * The proxy URL is built from this port, so it must be the port the server listens on.
	 */
	@Value("${http.port}")
	private int httpPort;

	/**
	 * Set by connect before each test, so it is only usable once the server is listening.
	 */
	private OpSwatDefinitionService service;

	@Before
	public void connect() throws Exception {
		GatewayTestSupport.startServer(this.context, this.httpPort);
		XFireUtil xfireUtil = (XFireUtil) this.context.getBean("xfireUtil");
		this.service = (OpSwatDefinitionService) new XFireProxyFactory().create(
				xfireUtil.createJaxbService(OpSwatDefinitionService.class),
				"http://127.0.0.1:" + this.httpPort + "/services/OpSwatDefinitionService");
	}

	@Test
	public void vendorsProductsAndVersionsAndLinuxAntiSpywareIsRefused() throws Exception {
		// Copied into an ArrayList so that equality compares elements in order, whatever
		// collection type the proxy returns.
		assertEquals(Arrays.asList("Cisco Systems", "ESET spol. s r.o.", "Microsoft Corporation"),
				new ArrayList<String>(this.service.getVendorsForOsAndComponentType(0, OpSwatDefinitionService.TYPE_ANTIVIRUS)));
		assertEquals(Arrays.asList("Microsoft Defender Antivirus", "Microsoft Security Essentials"),
				new ArrayList<String>(this.service.getProductsForOsAndComponentTypeAndVendor(0,
						OpSwatDefinitionService.TYPE_ANTIVIRUS, "Microsoft Corporation")));
		// Versions are compared as strings in the order returned, so 4.10 before 4.18 here is the
		// service's order, not a numeric one.
		assertEquals(Arrays.asList("4.10", "4.18"),
				new ArrayList<String>(this.service.getVersionsForOsAndComponentTypeAndVendorAndProduct(0,
						OpSwatDefinitionService.TYPE_ANTIVIRUS, "Microsoft Corporation", "Microsoft Defender Antivirus")));
		// OS code 2 with the anti-spyware type has no table, so the call must fail with a
		// ServiceException carrying code 1001.
		try {
			this.service.getVendorsForOsAndComponentType(2, OpSwatDefinitionService.TYPE_ANTISPYWARE);
			fail("Linux has no anti-spyware table");
		} catch (ServiceException e) {
			assertEquals(1001, e.getErrorCode());
		}
	}
}
