/*
 * Pushes three firewall policies in sequence through the embedded server and reads the resulting
 * rules file after each. Each push builds the default descriptor, sets the CIDR list of its first
 * node, gzips the marshalled descriptor into a temporary file and sends it with a CXF client; the
 * reply's status and message are checked. The third push depends on the second: the rules it
 * leaves are what the failed push must fall back to.
 */
package com.bellator.identity.common.backend.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bellator.identity.common.backend.service.PolicyEnforcerService;
import com.bellator.identity.common.backend.util.CxfUtil;
import com.bellator.identity.common.backend.util.PolicyUtil;
import com.bellator.identity.common.backend.util.XFireUtil;
import com.bellator.identity.common.data.PolicyUpdateStatus;
import com.bellator.identity.common.data.SavedPolicyEnforcerDescriptor;
import com.bellator.identity.common.data.SimpleNetwork;
import com.bellator.identity.common.data.SimplePolicyEnforcerDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.annotation.Resource;

import org.apache.commons.io.FileUtils;
import org.apache.cxf.endpoint.Client;
import org.codehaus.xfire.XFire;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * A policy push over SOAP, as the manager makes it (CxfUtil's client, the gzipped descriptor as an
 * MTOM attachment): PolicyEnforcerService hands the file to PolicyEnforcerCommandService over SOAP,
 * whose PolicyUtil writes the firewall script from the template and runs it against the ipset and
 * iptables stand-ins, keeping the last good script to roll back to.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class PolicyEnforcerServiceTest {

	@Resource(name = "xfire")
	private XFire xfire;

	@Autowired
	private XFireUtil xfireUtil;

	@Autowired
	private CxfUtil cxfUtil;

	@Autowired
	private PolicyUtil policyUtil;

	@Value("${http.port}")
	private int port;

	@Value("${soap.base}")
	private String soapBase;

	@Value("${appliance.home}")
	private File applianceHome;

	/**
	 * A running server is reused, so it starts once across tests and stops after the last one.
	 */
	@Before
	public void startServer() throws Exception {
		BackendServer.start(xfire, port);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		BackendServer.stop();
	}

	@Test
	public void pushEnforcesThePolicyAndRollsBackAFailedOne() throws Exception {
		// one network, written into the rules
		PolicyUpdateStatus status = push("10.1.0.0/16");
		assertEquals(2, status.getStatus());
		// A single network is written straight into the rule as -s and -d, with no ip set.
		assertTrue(rules().contains("-A TNT_IN -p 6 -s 10.1.0.0/16 -d 10.1.0.0/16 -j TNTAUDIT"));

		// two networks: an ip set the rules match
		status = push("10.2.0.0/16,10.3.0.0/16");
		assertEquals(2, status.getStatus());
		// With two networks the rule matches ip sets instead, and the set file lists both, one per
		// line after its type line.
		assertTrue(rules().contains("-A TNT_IN -p 6 -m set --match-set 1_inbound_src src -m set --match-set 1_inbound_dest dst -j TNTAUDIT"));
		String set = FileUtils.readFileToString(new File(applianceHome, "netfilter/ipset/1_inbound_src"), "UTF-8");
		assertTrue(set.startsWith("nethash\n") && set.contains("10.2.0.0/16\n") && set.contains("10.3.0.0/16\n"));
		// Each push replaces the rules, so the first push's network is gone.
		assertFalse(rules().contains("10.1.0.0/16"));

		// an address iptables refuses: the script fails, the last good policy is back
		status = push("10.1.0.300/16");
		// The octet 300 is out of range, so the generated script fails; the expected status 3
		// differs from the 2 of the good pushes.
		assertEquals(3, status.getStatus());
		assertTrue(status.getMessage().contains("1607"));
		// The second push's ip-set rule is still in place and the bad address never reached the
		// file, which shows the rollback.
		assertTrue(rules().contains("--match-set 1_inbound_src src"));
		assertFalse(rules().contains("10.1.0.300"));
	}

	/**
	 * The cast assumes the default descriptor's first policy node is a SimpleNetwork.
	 */
	private PolicyUpdateStatus push(String cidrs) throws Exception {
		SimplePolicyEnforcerDescriptor descriptor = policyUtil.createDefaultDescriptor(true, true, true);
		((SimpleNetwork) descriptor.getPolicyNodes().get(0)).setCidrAddresses(cidrs);
		File policyFile = File.createTempFile("policy", ".xml.gz");
		OutputStream out = new GZIPOutputStream(new FileOutputStream(policyFile));
		try {
			xfireUtil.jaxbMarshal(new SavedPolicyEnforcerDescriptor(descriptor), out);
		} finally {
			// Closing before the upload finishes the gzip stream; an unclosed GZIPOutputStream
			// leaves the file without its trailer.
			out.close();
		}
		Client client = cxfUtil.createClient(PolicyEnforcerService.class,
				soapBase.replace("ADDRESS_TO_REPLACE", "127.0.0.1") + "/PolicyEnforcerService", true);
		try {
			// invoke returns the operation's results as an array; the status is its first element.
			return (PolicyUpdateStatus) client.invoke("performPolicyUpdate",
					new DataHandler(new FileDataSource(policyFile)))[0];
		} finally {
			// The client is destroyed and the temporary file removed even when the call throws.
			client.destroy();
			policyFile.delete();
		}
	}

	private String rules() throws Exception {
		return FileUtils.readFileToString(new File(applianceHome, "netfilter/filter"), "UTF-8");
	}
}
