/*
 * Two tests drive one inspection report through the JMS listener and through the NATS Streaming
 * listener, each taken from the Spring context. Both tests build the message the same way:
 * TestAgent writes update-request XML, the context's update-request handler parses it, and the
 * node with the lowest id in tnt_config.node is loaded inside a transaction. The JMS test counts
 * the broker's dequeues before and after sending. The NATS test reuses or starts a server on port
 * 4222, subscribes to the processed topic, and waits for the resulting JSON.
 */
package com.bellator.identity.imanager.backend.server.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.imanager.backend.dao.data.NodeDao;
import com.bellator.identity.imanager.backend.server.registration.util.UpdateRequest;
import com.bellator.identity.imanager.backend.server.registration.util.UpdateRequestHandler;

import io.nats.streaming.NatsStreaming;
import io.nats.streaming.StreamingConnection;
import io.nats.streaming.Subscription;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

import stubs.nats.NatsStreamingStandIn;

/**
 * An inspection report, as a check-in hands it to the listeners, travels through JMS (the ActiveMQ
 * broker inside the server) and through NATS Streaming (Debian's nats-server with the streaming
 * stand-in of stubs/ on it, at the client's fixed address nats://localhost:4222).
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class InspectionReportListenersTest {

	@Autowired
	private ApplicationContext context;

	@Autowired
	private NodeDao<Node> nodeDao;

	@Autowired
	private DataSource dataSource;

	@Autowired
	private PlatformTransactionManager transactionManager;

	@Value("${nats.cluster}")
	private String cluster;

	@Value("${nats.processed.topic}")
	private String processedTopic;

	@Value("${jms.inspection.queue}")
	private String inspectionQueue;

	/** The producer sends the populated report to the queue; the container's consumer takes it. */
	@Test
	public void reportTravelsThroughJms() throws Exception {
		JmsInspectionReportMessageListener listener = context.getBean("jmsInspectionReportMessageListener", JmsInspectionReportMessageListener.class);
		// The count is read before sending, so the later assertion measures only the change caused
		// by this one message.
		long dequeued = jmsDequeues();
		int nodeId = new JdbcTemplate(dataSource).queryForInt("select min(id) from tnt_config.node");
		listener.handleMessage(node(nodeId), reportMessage(nodeId));
		// Polls at most 40 times, 250 ms apart (about 10 seconds in all), and stops as soon as the
		// dequeue count moves.
		for (int i = 0; i < 40 && jmsDequeues() == dequeued; i++) {
			Thread.sleep(250);
		}
		// Expects exactly one more dequeue, so a second message consumed in the same window would
		// also fail the test.
		assertEquals("the report taken from queue " + inspectionQueue, dequeued + 1, jmsDequeues());
	}

	/**
	 * The listener publishes the report to the raw topic, takes it back from there, populates it
	 * and publishes it as JSON to the processed topic.
	 */
	@Test
	public void reportTravelsThroughNatsStreaming() throws Exception {
		// A process is started only when nothing already listens on 4222. When one already
		// listens, natsServer stays null, and the finally block leaves that server running.
		Process natsServer = portOpen() ? null : new ProcessBuilder("nats-server", "-a", "127.0.0.1", "-p", "4222").inheritIO().start();
		try {
			// Waits up to 50 × 100 ms = 5 seconds for the port to open without failing here; if it
			// never opens, the connections below fail instead.
			for (int i = 0; i < 50 && !portOpen(); i++) {
				Thread.sleep(100);
			}
			try (NatsStreamingStandIn standIn = new NatsStreamingStandIn("nats://127.0.0.1:4222", cluster)) {
				// No URL is passed, so the client uses its default address, which is the 4222 port
				// checked above.
				StreamingConnection reader = NatsStreaming.connect(cluster, "processed-reports-reader");
				BlockingQueue<String> processed = new LinkedBlockingQueue<String>();
				// Each message payload is decoded as UTF-8 and queued, which hands it from the
				// subscription's thread to the test thread.
				Subscription subscription = reader.subscribe(processedTopic, m -> processed.add(new String(m.getData(), StandardCharsets.UTF_8)));
				NatsInspectionReportMessageListener listener = context.getBean("natsInspectionReportMessageListener", NatsInspectionReportMessageListener.class);
				try {
					int nodeId = new JdbcTemplate(dataSource).queryForInt("select min(id) from tnt_config.node");
					listener.handleMessage(node(nodeId), reportMessage(nodeId));
					// Returns null after 20 seconds without a message, which the next assertion
					// reports.
					String json = processed.poll(20, TimeUnit.SECONDS);
					assertNotNull("the populated report on " + processedTopic, json);
					// The node id must appear as a bare JSON number (for node 5, "nodeId":5),
					// together with the application name from TestAgent's report.
					assertTrue(json, json.contains("\"nodeId\":" + nodeId) && json.contains("editor.exe"));
				} finally {
					// The listener is destroyed first, then the reader is unsubscribed and closed;
					// the try-with-resources closes NatsStreamingStandIn last.
					listener.destroy();
					subscription.unsubscribe();
					reader.close();
				}
			}
		} finally {
			if (natsServer != null) {
				natsServer.destroy();
			}
		}
	}

	/** The report of an update request, parsed by the context's update-request handler. */
	private InspectionReportMessage reportMessage(int nodeId) throws Exception {
		TestAgent agent = TestAgent.physical();
		// The node id is passed as the request's sid. The report ends now and covers the hour
		// before, and hardware info is included.
		UpdateRequest request = new UpdateRequest(
				agent.updateRequest(nodeId, "NatsTest Editor", System.currentTimeMillis(), "Windows 10 Pro", true),
				(UpdateRequestHandler) context.getBean("defaultUpdateRequestXmlHandler"));
		// Since an application name is given, the XML holds exactly one summaryReport, so the
		// first statistics report is the one built here.
		SummaryReport report = request.getStatisticsReports().iterator().next();
		InspectionReportMessage message = new InspectionReportMessage();
		message.setNodeId(nodeId);
		message.setReport(report);
		message.setDesktopApplications(request.getDesktopApplications());
		message.setDesktopApplicationInstances(request.getDesktopApplicationInstances());
		message.setRemoteAddress(InetAddress.getByName(agent.address));
		return message;
	}

	private Node node(final int nodeId) {
		// getById runs inside a transaction opened by the context's transaction manager.
		return new TransactionTemplate(transactionManager).execute(new TransactionCallback<Node>() {
			@Override
			public Node doInTransaction(TransactionStatus status) {
				return nodeDao.getById(nodeId);
			}
		});
	}

	/** Messages the consumer took from the inspection-report queue of the broker inside the server. */
	private long jmsDequeues() throws Exception {
		// The broker named "manager" must run in this JVM, because the count is read from its
		// in-process statistics.
		return BrokerRegistry.getInstance().lookup("manager").getDestination(new ActiveMQQueue(inspectionQueue))
				.getDestinationStatistics().getDequeues().getCount();
	}

	private static boolean portOpen() {
		try (Socket socket = new Socket("127.0.0.1", 4222)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
