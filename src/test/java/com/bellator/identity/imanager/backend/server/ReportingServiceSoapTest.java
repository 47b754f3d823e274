/*
 * Runs a filter save, read and delete round trip over real HTTP SOAP and checks the generated
 * WSDL. The test first starts the embedded server on the configured port. It then builds a typed
 * proxy from XFireUtil's JAXB service model and calls the operations through it. Last, it asks
 * XFire in-process for the WSDL and checks that runCustomReport is listed as an operation.
 */
package com.bellator.identity.imanager.backend.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bellator.identity.common.backend.server.BackendServer;
import com.bellator.identity.common.backend.util.XFireUtil;
import com.bellator.identity.common.data.DefaultReportFilter;
import com.bellator.identity.imanager.backend.service.ReportingService;

import java.io.ByteArrayOutputStream;

import org.codehaus.xfire.XFire;
import org.codehaus.xfire.client.XFireProxyFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * ReportingService as exported by the context, called through the project's XFire client (XFireUtil's
 * JAXB service model) over HTTP (XFire's servlet in an embedded Jetty). Operations that share their
 * parameter element ("id") are told apart by their SOAP action.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class ReportingServiceSoapTest {

	@Autowired
	@Qualifier("xfire")
	private XFire xfire;

	@Autowired
	private XFireUtil xfireUtil;

	/**
	 * Port taken from the context's http.port property; the server and the client URL must agree
	 * on it.
	 */
	@Value("${http.port}")
	private int httpPort;

	@Test
	public void filterCallsOverSoap() throws Exception {
		// The server has to be listening before the proxy makes its first call.
		BackendServer.start(xfire, httpPort);
		ReportingService client = (ReportingService) new XFireProxyFactory().create(
				xfireUtil.createJaxbService(ReportingService.class), "http://127.0.0.1:" + httpPort + "/services/ReportingService");
		DefaultReportFilter filter = new DefaultReportFilter();
		// A base-36 timestamp makes the filter name unique to this run.
		filter.setName("soap" + Long.toString(System.currentTimeMillis(), 36));
		filter.setFilter("src_ip::10.2.2.2");
		// The returned filter carries the id the server assigned, which the later reads and the
		// delete rely on.
		DefaultReportFilter saved = client.saveReportFilter(filter);
		assertEquals("src_ip::10.2.2.2", client.getReportFilter(saved.getId()).getFilter());
		client.deleteReportFilter(saved);
		// Reading a deleted filter over SOAP yields null rather than a fault.
		assertNull(client.getReportFilter(saved.getId()));

		ByteArrayOutputStream wsdl = new ByteArrayOutputStream();
		// The WSDL is generated from XFire's service registry in-process, not fetched over HTTP.
		xfire.generateWSDL("ReportingService", wsdl);
		assertTrue(wsdl.toString("UTF-8").contains("<wsdl:operation name=\"runCustomReport\""));
	}
}
