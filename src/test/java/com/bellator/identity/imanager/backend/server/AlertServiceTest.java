/*
 * Tests AlertService through its SOAP endpoint on the HTTP server started before each test. save,
 * getAlert and delete go through an XFire proxy built from the service interface. Counting and
 * listing instead post hand-built envelopes through post(), which returns the parsed reply, and
 * filterParts() supplies the shared time window with its category and type lists. The test puts
 * two alerts into one random day, checks their count and newest-first order, checks that an alert
 * whose type belongs to another category is refused and not stored, then deletes one alert and
 * sees it gone.
 */
package com.bellator.identity.imanager.backend.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bellator.identity.common.backend.util.XFireUtil;
import com.bellator.identity.common.data.AlertCategory;
import com.bellator.identity.common.data.AlertType;
import com.bellator.identity.common.data.DefaultAlert;
import com.bellator.identity.imanager.backend.service.AlertService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.codehaus.xfire.XFireRuntimeException;
import org.codehaus.xfire.client.XFireProxyFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * AlertService over SOAP: save, list, count, read and delete alerts. save, getAlert and delete go
 * through the project's XFire client; getAlerts and getCount take arrays of enumerations, which
 * XFire's client cannot write, so they are posted as the SOAP messages a client sends.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class AlertServiceTest {

	/**
	 * The service namespace: bound to prefix b in every request envelope, and used to find the
	 * count element in replies.
	 */
	private static final String NS = "http://www.bellator.com/identity/imanager/backend";

	@Autowired
	private ApplicationContext context;

	@Value("${http.port}")
	private int httpPort;

	private AlertService service;

	@Before
	public void connect() throws Exception {
		// Called before every test; the proxy and post() both target endpoint() on this port.
		GatewayTestSupport.startServer(this.context, this.httpPort);
		XFireUtil xfireUtil = (XFireUtil) this.context.getBean("xfireUtil");
		this.service = (AlertService) new XFireProxyFactory().create(xfireUtil.createJaxbService(AlertService.class),
				endpoint());
	}

	@Test
	public void saveListCountDeleteAndTypeOfAnotherCategoryIsRefused() throws Exception {
		// a day of 1990 that no other alert falls in
		long day = new Date(90, 0, 1).getTime() + new Random().nextInt(365) * 86400000L;
		Date start = new Date(day);
		// The end is 86399000 ms after the start, one second before the next midnight, so alerts
		// at +1 h and +2 h both fall inside the window.
		Date end = new Date(day + 86399000L);

		DefaultAlert disk = this.service.save(alert(AlertCategory.STORAGE, AlertType.STORAGE, day + 3600000L, "datastore ds1 full"));
		this.service.save(alert(AlertCategory.HOST, AlertType.HOST, day + 7200000L, "host esx2 down"));
		assertEquals(2, count(start, end));
		// Newest first: the host alert at +2 h comes before the storage alert at +1 h, matching
		// the DESCENDING date order messages() asks for.
		assertEquals(Arrays.asList("host esx2 down", "datastore ds1 full"), messages(start, end));

		try {
			// The server's refusal reaches the client as an XFireRuntimeException whose message
			// carries the reason.
			this.service.save(alert(AlertCategory.NETWORK, AlertType.HOST, day + 60000L, "wrong category"));
			fail("an alert whose type is of another category was saved");
		} catch (XFireRuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Alert type HOST is not assigned to category NETWORK"));
		}
		// Still 2: the refused alert, dated at +1 min and so inside the window, was not stored.
		assertEquals(2, count(start, end));

		DefaultAlert stored = this.service.getAlert(disk.getId());
		assertEquals("datastore ds1 full", stored.getMessage());
		this.service.delete(stored);
		// A deleted id reads back as null rather than raising an error.
		assertNull(this.service.getAlert(disk.getId()));
		assertEquals(Arrays.asList("host esx2 down"), messages(start, end));
	}

	private static DefaultAlert alert(AlertCategory category, AlertType type, long date, String message) {
		DefaultAlert alert = new DefaultAlert();
		alert.setCategory(category);
		alert.setType(type);
		alert.setDate(new Date(date));
		alert.setMessage(message);
		return alert;
	}

	private String endpoint() {
		return "http://127.0.0.1:" + this.httpPort + "/services/AlertService";
	}

	private static String filterParts(Date start, Date end) {
		// Times are sent in UTC with a literal Z, so the window means the same instants whatever
		// the JVM's time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Array items are unqualified child elements (c, t) and the filter element is sent empty;
		// all three categories and both types are listed so that none of the test's alerts is
		// filtered out.
		return "<b:startTime>" + format.format(start) + "</b:startTime><b:endTime>" + format.format(end) + "</b:endTime>"
				+ "<b:categories><c>STORAGE</c><c>HOST</c><c>NETWORK</c></b:categories>"
				+ "<b:types><t>STORAGE</t><t>HOST</t></b:types><b:filter></b:filter>";
	}

	private int count(Date start, Date end) throws Exception {
		Document reply = post("getCountAlerts", filterParts(start, end));
		// The count is the text of the first count element in the service namespace.
		return Integer.parseInt(reply.getElementsByTagNameNS(NS, "count").item(0).getTextContent());
	}

	private List<String> messages(Date start, Date end) throws Exception {
		// Adds ordering by date, descending, and a first page of at most 50 records.
		Document reply = post("getAlerts", filterParts(start, end)
				+ "<b:orderByNames><s>date</s></b:orderByNames><b:orderByDirections><d>DESCENDING</d></b:orderByDirections>"
				+ "<b:start>0</b:start><b:maxRecordsPerPage>50</b:maxRecordsPerPage>");
		List<String> messages = new ArrayList<String>();
		// Message texts are collected in document order, which is the order the service returned.
		NodeList nodes = reply.getElementsByTagName("message");
		for (int i = 0; i < nodes.getLength(); i++) {
			messages.add(nodes.item(i).getTextContent());
		}
		return messages;
	}

	private Document post(String action, String parts) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(endpoint()).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		// The SOAPAction header names the operation, quoted as SOAP 1.1 writes it.
		connection.setRequestProperty("SOAPAction", "\"" + action + "\"");
		OutputStream out = connection.getOutputStream();
		out.write(("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:b=\"" + NS + "\"><s:Body>"
				+ parts + "</s:Body></s:Envelope>").getBytes("UTF-8"));
		out.close();
		int status = connection.getResponseCode();
		// On a non-200 status the body comes from the error stream, so the fault text becomes the
		// assertion message.
		InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream();
		byte[] body = IOUtils.toByteArray(in);
		assertEquals(new String(body, "UTF-8"), 200, status);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is what lets count() use getElementsByTagNameNS.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
	}
}
