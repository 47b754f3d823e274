/*
 * Pushes policies through the policy update service over SOAP and checks what each push leaves
 * behind: a result for each gateway, an audit record, and the gateway's last policy update time.
 * Each test starts the HTTP server, builds a proxy and applies XFireUtil's default client
 * properties to it before any call. Trusted networks and gateways are saved in their own
 * transactions, so they are committed before the service reads them. The audit and configuration
 * tables are then read with plain JDBC. Names carry a fresh SID, so the audit counts match only
 * this run's rows.
 */
package com.bellator.identity.imanager.backend.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.backend.util.XFireUtil;
import com.bellator.identity.common.data.DataObjectFactory;
import com.bellator.identity.common.data.Gateway;
import com.bellator.identity.common.data.Interface;
import com.bellator.identity.common.data.PolicyUpdateDescriptor;
import com.bellator.identity.common.data.PolicyUpdateStatus;
import com.bellator.identity.common.data.TrustedNetwork;
import com.bellator.identity.imanager.backend.dao.data.GatewayDao;
import com.bellator.identity.imanager.backend.dao.data.TrustedNetworkDao;
import com.bellator.identity.imanager.backend.service.PolicyUpdateService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.sql.DataSource;

import org.codehaus.xfire.client.Client;
import org.codehaus.xfire.client.XFireProxyFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

/**
 * PolicyUpdateService over SOAP: a trusted network's policy pushed to its gateways, which are this
 * server's own PolicyEnforcerService (policy.gateway.endpoint.template), each result audited.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class PolicyUpdateServiceTest {

	@Autowired
	private ApplicationContext context;

	/**
	 * Used only for direct JDBC reads of the audit and configuration tables.
	 */
	@Autowired
	private DataSource dataSource;

	@Value("${http.port}")
	private int httpPort;

	private PolicyUpdateService service;

	@Before
	public void connect() throws Exception {
		GatewayTestSupport.startServer(this.context, this.httpPort);
		XFireUtil xfireUtil = (XFireUtil) this.context.getBean("xfireUtil");
		this.service = (PolicyUpdateService) new XFireProxyFactory().create(
				xfireUtil.createJaxbService(PolicyUpdateService.class),
				"http://127.0.0.1:" + this.httpPort + "/services/PolicyUpdateService");
		// Applies the default client properties to the client behind the proxy before any call
		// goes out.
		xfireUtil.addDefaultClientProperties(Client.getInstance(this.service));
	}

	@Test
	public void pushReachesEachGatewayAndIsAuditedAndDescriptorWithoutTrustedNetworkIsRefused() throws Exception {
		// Every gateway here is this server, which enforces one policy at a time: one trusted network
		// per gateway reached, pushed one after the other. The third gateway runs a version before
		// 6.0.0-1, which is called at port 5502, where nothing answers.
		String prefix = "push" + GatewayTestSupport.newSid();
		// Gateway arguments come in name and version pairs, so this network gets only -a at
		// 6.0.0-1.
		TrustedNetwork first = trustedNetworkWithGateways(prefix + "-1", prefix + "-a", "6.0.0-1");
		// The second network gets -b at 6.5.1-2 and -old at 5.9.0-1.
		TrustedNetwork second = trustedNetworkWithGateways(prefix + "-2", prefix + "-b", "6.5.1-2", prefix + "-old", "5.9.0-1");
		assertEquals(Arrays.asList(prefix + "-a:pushed"), push(first));
		// Results are sorted, so -b:pushed comes before -old:failed by plain string order.
		assertEquals(Arrays.asList(prefix + "-b:pushed", prefix + "-old:failed"), push(second));

		JdbcTemplate jdbc = new JdbcTemplate(this.dataSource);
		// Only the gateways that were reached; -old is checked separately because its push fails.
		String[][] pushed = { { prefix + "-a", first.getName() }, { prefix + "-b", second.getName() } };
		for (String[] gateway : pushed) {
			// Exactly one matching audit record for each gateway, since the prefix is unique to
			// this run; the trailing % allows any text after the sentence's period.
			assertEquals(1, jdbc.queryForInt("select count(*) from tnt_audit.logrecord where type = 2 and message like ?",
					"Policy pushed to gateway " + gateway[0] + " of trusted network " + gateway[1] + ".%"));
			// Joins the gateway to its node by ID to find it by name; a non-null policylastupdate
			// shows the push was also recorded on the gateway row.
			assertNotNull(jdbc.queryForObject("select g.policylastupdate from tnt_config.gatekeeperbase g"
					+ " join tnt_config.policynode p on p.id = g.nodeid where p.name = ?", Date.class, gateway[0]));
		}
		// The failure is audited with fixed wording, so it is matched with = rather than like.
		assertEquals(1, jdbc.queryForInt("select count(*) from tnt_audit.logrecord where type = 2 and message = ?",
				"Policy update failed for monitoring station " + prefix + "-old of station group " + second.getName()));

		try {
			// A bare descriptor has no trusted network set, and the service must refuse it with
			// code 1001.
			this.service.pushPolicy(new PolicyUpdateDescriptor());
			fail("a descriptor without a trusted network was pushed");
		} catch (ServiceException e) {
			assertEquals(1001, e.getErrorCode());
		}
	}

	/**
	 * gateway:pushed or gateway:failed for each gateway of the trusted network, in name order.
	 */
	private List<String> push(TrustedNetwork network) throws Exception {
		PolicyUpdateDescriptor descriptor = new PolicyUpdateDescriptor();
		descriptor.setTrustedNetwork(network);
		List<String> results = new ArrayList<String>();
		// Each status becomes gateway:pushed when its code is 2 and gateway:failed for any other
		// code.
		for (PolicyUpdateStatus status : this.service.pushPolicy(descriptor).getPolicyUpdateStatuses()) {
			results.add(status.getGateway().getName() + ":" + (status.getStatus() == 2 ? "pushed" : "failed"));
		}
		// Sorted so that the assertions do not depend on the order the service returns statuses
		// in; with a shared prefix, string order is name order.
		Collections.sort(results);
		return results;
	}

	/**
	 * A new trusted network (with its default rule) and its gateways (name, version, ...), whose
	 * collector interface is this machine.
	 */
	private TrustedNetwork trustedNetworkWithGateways(final String name, final String... gateways) {
		return GatewayTestSupport.inTransaction(this.context, new TransactionCallback<TrustedNetwork>() {
			@Override
			@SuppressWarnings("unchecked")
			public TrustedNetwork doInTransaction(TransactionStatus status) {
				DataObjectFactory factory = (DataObjectFactory) context.getBean("dataObjectFactory");
				TrustedNetwork network = factory.createTrustedNetwork();
				network.setName(name);
				// The network is saved first so the gateways saved below refer to the persisted
				// instance.
				network = ((TrustedNetworkDao) context.getBean("trustedNetworkDao")).save(network);
				// Steps by two over name and version pairs. An odd count makes gateways[i + 1]
				// throw, and the template then rolls back the whole transaction, network included.
				for (int i = 0; i < gateways.length; i += 2) {
					Interface collector = factory.createInterface();
					collector.setName("COLLECT_IF");
					collector.setDnsName("127.0.0.1");
					Gateway gateway = factory.createGateway();
					gateway.setName(gateways[i]);
					gateway.setFQMN(gateways[i] + ".test");
					// Each gateway draws its own random SID, separate from the one in the prefix.
					gateway.setSid(GatewayTestSupport.newSid());
					gateway.setSoftwareVersion(gateways[i + 1]);
					gateway.setTrustedNetwork(network);
					gateway.setInterfaces(new HashSet<Interface>(Collections.singleton(collector)));
					((GatewayDao<Gateway>) context.getBean("gatewayDao")).save(gateway);
				}
				return network;
			}
		});
	}
}
