/*
 * Runs scheduled jobs end to end against the database and services of applicationContext.xml, then
 * checks what they leave behind. The first two tests store a job through StorableJobRuns, which
 * schedules it, polls the store until a last execution time is recorded, and then removes the job.
 * The third saves a custom report that carries its own schedule, and only waits for that
 * schedule's run. The tests share nothing but RUN, the prefix that keeps their names apart from
 * earlier runs. Each test seeds its own input (a dropped partition, connection rows or a local
 * HTTP API) before the job runs.
 */
package com.bellator.identity.imanager.backend.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bellator.identity.common.data.ArchivedReport;
import com.bellator.identity.common.data.DefaultApplication;
import com.bellator.identity.common.data.DefaultCustomReport;
import com.bellator.identity.common.data.DefaultReportCategory;
import com.bellator.identity.common.data.DefaultStorableJob;
import com.bellator.identity.common.data.DefaultNodeGroup;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.NodeGroup;
import com.bellator.identity.common.data.PortRange;
import com.bellator.identity.common.data.Protocol;
import com.bellator.identity.common.data.StorableJob;
import com.bellator.identity.common.data.TrafficDirection;
import com.bellator.identity.common.export.ExportFormat;
import com.bellator.identity.imanager.backend.dao.data.ApplicationDao;
import com.bellator.identity.imanager.backend.dao.data.NodeDao;
import com.bellator.identity.imanager.backend.dao.data.NodeGroupDao;
import com.bellator.identity.imanager.backend.dao.data.ProtocolDao;
import com.bellator.identity.imanager.backend.dao.data.StorableJobDao;
import com.bellator.identity.imanager.backend.dao.event.TableDroppedEvent;
import com.bellator.identity.imanager.backend.dao.reporting.export.impl.APIV1ReportExportDaoImpl;
import com.bellator.identity.imanager.backend.service.ReportingService;
import com.bellator.identity.imanager.backend.service.SchedulerService;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;
import javax.swing.SwingUtilities;

import org.bushe.swing.event.EventBus;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.quartz.SimpleTrigger;
import org.quartz.impl.triggers.SimpleTriggerImpl;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

import stubs.reporting.ReportApiStandInServer;

import com.sun.net.httpserver.HttpServer;

/**
 * The Quartz jobs of part 028 run by the scheduler service from stored jobs: tomorrow's host
 * statistics partition is made; the machines seen in an application's traffic join its group.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class ReportingJobsTest {

	/**
	 * The current time in milliseconds written in base 36, used as a prefix on every name the
	 * tests save, so jobs, groups, applications and reports never clash with rows left by earlier
	 * runs; any value between 36^7 and 36^8 gives eight digits.
	 */
	private static final String RUN = "job" + Long.toString(System.currentTimeMillis(), 36);

	@Autowired
	private SchedulerService schedulerService;
	@Autowired
	private StorableJobDao storableJobDao;
	@Autowired
	private PlatformTransactionManager transactionManager;
	@Autowired
	private DataSource dataSource;
	@Autowired
	private ApplicationDao applicationDao;
	@Autowired
	private NodeGroupDao nodeGroupDao;
	@Autowired
	private NodeDao<Node> nodeDao;
	@Autowired
	private ProtocolDao protocolDao;
	@Autowired
	private ReportingService reportingService;
	@Autowired
	private APIV1ReportExportDaoImpl apiReportExportDao;

	@Test
	public void auditPartitionsJobMakesTomorrowsPartition() throws Exception {
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		// Quoted p and underscores are literal, so the name is hoststats_p followed by tomorrow's
		// year_month_day in the local zone, with month and day zero-padded to two digits.
		String partition = "hoststats_" + new SimpleDateFormat("'p'yyyy'_'MM'_'dd").format(tomorrow.getTime());
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		// Dropping the table first fixes the outcome: the job then has exactly this one statistics
		// partition to create, which the status assertion counts as 1.
		jdbc.execute("drop table if exists tnt_audit." + partition);
		// as the DAO that drops a table does, so the partition cache forgets it
		EventBus.publish(new TableDroppedEvent(this, partition));
		// EventBus's default service delivers on the Swing event thread, and an empty
		// invokeAndWait returns only after the events queued before it, so the drop event has been
		// handled before the job starts.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});

		StorableJobRuns runs = new StorableJobRuns(schedulerService, storableJobDao, transactionManager);
		// The job needs no attributes; run() waits up to 60 s for the recorded run and deletes the
		// job even when the wait fails.
		StorableJob ran = runs.run(runs.save(RUN + " partitions", QuartzCreateAuditPartitionsJob.class.getName(),
				Collections.<String, String>emptyMap()));
		// The actual status is passed as the assertion message, so a mismatch shows what the job
		// reported.
		assertTrue(ran.getLastStatus(), ran.getLastStatus().startsWith("0 audit partitions created, 1 statistics partitions created"));
		// Confirms through the PostgreSQL catalog that the partition table now exists in schema
		// tnt_audit.
		assertEquals(1, jdbc.queryForInt("select count(*) from pg_tables where schemaname = 'tnt_audit' and tablename = ?", partition));
	}

	@Test
	public void applicationJobAddsTrafficMachinesToItsGroup() throws Exception {
		// Octets come from the nanosecond clock: for a positive value, a lies in 20..219 and b in
		// 1..250. For example, 1000437 gives a = 37 + 20 = 57 and b = (5002 % 250) + 1 = 3, so net
		// is "10.57.3.".
		final int a = (int) (System.nanoTime() % 200) + 20, b = (int) ((System.nanoTime() / 200) % 250) + 1;
		final String net = "10." + a + "." + b + ".";
		// For a positive clock the port lies in 20000..39999; the application's port range below
		// is exactly this one port.
		final int port = 20000 + (int) (System.nanoTime() % 20000);
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		// Each row is an accepted attempt from one minute ago with protocol 6, the protocol the
		// application is given below; the ::inet casts turn the string parameters into address
		// values.
		String insert = "insert into tnt_audit.connectattempt (packet_time, protocol, src_ip, dst_ip, dst_port_icmp_code, accepted) values (now() - interval '1 minute', 6, ?::inet, ?::inet, ?, true)";
		jdbc.update(insert, net + "1", net + "2", port);
		jdbc.update(insert, net + "3", net + "4", port);
		// another port: not this application's traffic
		jdbc.update(insert, net + "5", net + "9", port + 1);

		final TransactionTemplate tt = new TransactionTemplate(transactionManager);
		// Group and application are saved in one transaction, and the saved group is returned so
		// its id can be read after the job.
		final NodeGroup group = tt.execute(new TransactionCallback<NodeGroup>() {
			public NodeGroup doInTransaction(TransactionStatus status) {
				DefaultNodeGroup g = new DefaultNodeGroup();
				g.setName(RUN + " servers");
				NodeGroup saved = nodeGroupDao.save(g);
				DefaultApplication app = new DefaultApplication();
				app.setName(RUN + " app");
				app.setProtocol((Protocol) protocolDao.getById(6));
				PortRange range = new PortRange();
				range.setMin(port);
				range.setMax(port);
				// With min and max both equal to port, only the first two inserted rows fall
				// inside the application's range.
				app.setAttribute(range);
				app.setDefaultNodeGroup(saved);
				// the servers: only the destinations of its traffic
				app.setDefaultNodeGroupTrafficDirectionFilter(TrafficDirection.INCOMING);
				applicationDao.save(app);
				return saved;
			}
		});

		StorableJobRuns runs = new StorableJobRuns(schedulerService, storableJobDao, transactionManager);
		// lastExecutionTime is ten minutes back, in epoch milliseconds as a string, which is
		// earlier than the rows inserted one minute ago that the job is expected to pick up.
		runs.run(runs.save(RUN + " app groups", QuartzApplicationNodeGroupAssociationJob.class.getName(),
				Collections.singletonMap("lastExecutionTime", Long.toString(System.currentTimeMillis() - 600000))));

		// Members are read in a fresh transaction after the job; the assertion below expects each
		// member's name to be its address string.
		Set<String> members = tt.execute(new TransactionCallback<Set<String>>() {
			public Set<String> doInTransaction(TransactionStatus status) {
				Set<String> ips = new HashSet<String>();
				for (Node member : nodeGroupDao.getById(group.getId()).getMembers()) {
					ips.add(member.getName());
				}
				return ips;
			}
		});
		// Only the destinations .2 and .4 of the two rows on the application's port are expected:
		// the INCOMING filter leaves out sources .1 and .3, and the port leaves out .9.
		assertEquals(new HashSet<String>(java.util.Arrays.asList(net + "2", net + "4")), members);
		// The IP lookup returns a list, and exactly one node must exist for net+4, so the job did
		// not create it twice.
		List<Node> made = tt.execute(new TransactionCallback<List<Node>>() {
			public List<Node> doInTransaction(TransactionStatus status) {
				try {
					return nodeDao.getByIp(InetAddress.getByName(net + "4"));
				} catch (java.net.UnknownHostException e) {
					// The callback cannot throw the checked exception; a literal IPv4 string is
					// parsed without any name lookup.
					throw new IllegalStateException(e);
				}
			}
		});
		assertEquals(1, made.size());
	}

	@Test
	public void scheduledCustomReportRunsAndIsArchived() throws Exception {
		// Port 0 lets the system choose a free port, which is read back through getAddress() for
		// the endpoint URL.
		HttpServer api = ReportApiStandInServer.start(0);
		// The configured endpoint is kept so that finally restores it for later tests sharing this
		// Spring context.
		String endpoint = apiReportExportDao.getApiEndpoint();
		apiReportExportDao.setApiEndpoint("http://127.0.0.1:" + api.getAddress().getPort() + ReportApiStandInServer.PATH);
		// Declared outside try so finally can deactivate its schedule; an id of 0 there means the
		// save never finished.
		DefaultCustomReport report = null;
		try {
			DefaultReportCategory category = new DefaultReportCategory();
			category.setName(RUN + " scheduled");
			report = new DefaultCustomReport();
			report.setName(RUN + " scheduled");
			report.setCategory((DefaultReportCategory) reportingService.save(category));
			// The CSV checked at the end must contain this query's code value.
			report.setApiQuery("{\"code\":\"connections\"}");
			report.setExportFormat(ExportFormat.CSV);
			// the schedule DeployReportsStartupAction gives a deployed report; saving it reloads the scheduler
			DefaultStorableJob schedule = new DefaultStorableJob();
			schedule.setName(RUN + " scheduled");
			schedule.setCommand("bean:customReportJob");
			schedule.setActive(true);
			// The trigger repeats hourly from 15 s ahead, so it fires once within awaitRun's 60 s
			// wait and not again during the test.
			SimpleTriggerImpl trigger = new SimpleTriggerImpl(RUN, "test", SimpleTrigger.REPEAT_INDEFINITELY, 3600000L);
			trigger.setStartTime(new Date(System.currentTimeMillis() + 15000));
			schedule.setSchedule(trigger);
			report.setSchedule(schedule);
			// The returned report carries the saved schedule, whose id awaitRun polls.
			report = (DefaultCustomReport) reportingService.save(report);

			// awaitRun rather than run: the schedule belongs to the report, so it is not added or
			// deleted here; finally only deactivates it.
			StorableJob ran = new StorableJobRuns(schedulerService, storableJobDao, transactionManager)
					.awaitRun((DefaultStorableJob) report.getSchedule());
			assertTrue(ran.getLastStatus(), ran.getLastStatus().startsWith("Custom report " + RUN + " scheduled queued"));
			// the service's sweep runs the pending report within 30 s
			ArchivedReport archived = null;
			// Polls once a second, for up to 120 s, until a first archived report exists with a
			// status no greater than 2; the assertion then requires status 1.
			long until = System.currentTimeMillis() + 120000;
			while ((archived == null || archived.getReportStatus() > 2) && System.currentTimeMillis() < until) {
				Thread.sleep(1000);
				// The service's collection is copied into a list so its first element can be
				// taken.
				List<ArchivedReport> list = new java.util.ArrayList<ArchivedReport>(reportingService.getArchivedReports(report).getArchivedReports());
				archived = list.isEmpty() ? null : list.get(0);
			}
			assertEquals(1, archived.getReportStatus());
			// The stored results are read as UTF-8 text.
			assertTrue(IOUtils.toString(reportingService.getReportResults(reportingService.getArchivedReport(archived.getId())).getInputStream(), "UTF-8")
					.contains("code,\"connections\""));
		} finally {
			apiReportExportDao.setApiEndpoint(endpoint);
			api.stop(0);
			// Deactivating the schedule and saving the report again keeps its hourly trigger from
			// firing in later tests; the report itself stays stored.
			if (report != null && report.getId() != 0) {
				DefaultCustomReport stored = reportingService.getCustomReport(report.getId());
				stored.getSchedule().setActive(false);
				reportingService.save(stored);
			}
		}
	}
}
