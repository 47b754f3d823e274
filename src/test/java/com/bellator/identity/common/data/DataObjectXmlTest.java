/*
 * Builds an application that has a TCP protocol and an outgoing traffic direction filter, marshals
 * it to XML with XFireUtil's JAXB helpers and unmarshals the bytes back, checking that the nested
 * protocol and the enum value survive the round trip.
 */
package com.bellator.identity.common.data;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import com.bellator.identity.common.backend.util.XFireUtil;

/**
 * The data objects go to XML and back through the JAXB context that the services' XFire clients use.
 */
public class DataObjectXmlTest {

	@Test
	public void applicationWithProtocolRoundTrips() throws Exception {
		DefaultProtocol tcp = new DefaultProtocol();
		tcp.setName("TCP");
		DefaultApplication app = new DefaultApplication();
		app.setName("web");
		app.setProtocol(tcp);
		app.setDefaultNodeGroupTrafficDirectionFilter(TrafficDirection.OUTGOING);

		XFireUtil xfireUtil = new XFireUtil();
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		xfireUtil.jaxbMarshal(app, xml);
		DefaultApplication back = (DefaultApplication) xfireUtil.jaxbUnmarshal(new ByteArrayInputStream(xml.toByteArray()));

		// The XML text is the assertion message, so a failed comparison shows what was written.
		assertEquals(xml.toString("UTF-8"), "web", back.getName());
		assertEquals("TCP", back.getProtocol().getName());
		assertEquals(TrafficDirection.OUTGOING, back.getDefaultNodeGroupTrafficDirectionFilter());
	}
}
