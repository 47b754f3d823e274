/*
 * Each test stores a job whose command is a Quartz job class name, runs it once through
 * StorableJobRuns built on the context's scheduler service, job DAO and transaction manager, and
 * then checks the database, an uploaded file or the job's last status. Test data carry RUN, a
 * prefix set once per class load, so names from different runs do not clash. Where a job needs an
 * outside server, the test starts one itself: an in-memory LDAP directory for the domain import
 * and an embedded FTP server for the data export, each stopped in a finally block.
 */
package com.bellator.identity.imanager.backend.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bellator.identity.common.data.AbstractRemoteCopyable;
import com.bellator.identity.common.data.DataExportJob;
import com.bellator.identity.common.data.DataExportJobUtil;
import com.bellator.identity.common.data.DefaultDataObjectFactory;
import com.bellator.identity.common.data.DefaultNode;
import com.bellator.identity.common.data.DefaultNodeGroup;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.NodeGroup;
import com.bellator.identity.common.data.PolicyNodeType;
import com.bellator.identity.common.data.StorableJob;
import com.bellator.identity.common.data.TrustedNetwork;
import com.bellator.identity.common.data.stats.vdirating.VdiRatingProfile;
import com.bellator.identity.common.data.stats.vdirating.VdiRatingProfileCalculationComponent;
import com.bellator.identity.common.data.stats.vdirating.VdiRatingProfileCalculatorComparison;
import com.bellator.identity.common.data.stats.vdirating.calculators.AverageUserCpuPercentVdiRatingProfileCalculator;
import com.bellator.identity.common.reporting.Groupable;
import com.bellator.identity.common.reporting.ReportField;
import com.bellator.identity.common.reporting.ReportParameterFactory;
import com.bellator.identity.common.reporting.ReportParameterGroup;
import com.bellator.identity.common.reporting.ReportParameterGroupingOperator;
import com.bellator.identity.imanager.backend.dao.data.NodeDao;
import com.bellator.identity.imanager.backend.dao.data.NodeGroupDao;
import com.bellator.identity.imanager.backend.dao.data.StorableJobDao;
import com.bellator.identity.imanager.backend.dao.data.TrustedNetworkDao;
import com.bellator.identity.imanager.backend.dao.data.VdiRatingProfileDao;
import com.bellator.identity.imanager.backend.server.DomainImportServiceTest;
import com.bellator.identity.imanager.backend.service.SchedulerService;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Each Quartz job runs once from the scheduler service of the running context, by its class name
 * as a stored job's command, and does its work in the database.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class QuartzJobsTest {

	/**
	 * jobtest followed by the current milliseconds in base 36, which is eight characters for
	 * present-day times; it is set once, so all tests of one run share it.
	 */
	private static final String RUN = "jobtest" + Long.toString(System.currentTimeMillis(), 36);

	@Autowired
	private ApplicationContext context;
	@Autowired
	private SchedulerService schedulerService;
	@Autowired
	private StorableJobDao storableJobDao;
	@Autowired
	private PlatformTransactionManager transactionManager;
	@Autowired
	private DataSource dataSource;
	@Autowired
	private NodeDao<Node> nodeDao;
	@Autowired
	private NodeGroupDao nodeGroupDao;
	@Autowired
	private TrustedNetworkDao trustedNetworkDao;
	@Autowired
	private VdiRatingProfileDao vdiRatingProfileDao;

	/**
	 * Rebuilt before each test from the injected beans.
	 */
	private StorableJobRuns runs;
	private JdbcTemplate jdbc;

	@Before
	public void setUp() {
		runs = new StorableJobRuns(schedulerService, storableJobDao, transactionManager);
		jdbc = new JdbcTemplate(dataSource);
	}

	@Test
	public void autoGroupRebuildAddsMatchingMachines() throws Exception {
		// The auto-membership rule is a hardware type equal to this run's value, joined with AND
		// even though there is only one parameter.
		final ReportParameterGroup criteria = new ReportParameterGroup();
		criteria.setGroupingOperator(ReportParameterGroupingOperator.AND);
		Collection<Groupable> parameters = new ArrayList<Groupable>();
		parameters.add(ReportParameterFactory.createEqualsReportParameter(ReportField.HARDWARE_TYPE, RUN + "-hw"));
		criteria.setParameters(parameters);
		// The group and the node are saved in one transaction, which returns both ids in a
		// two-element array, the group's first and the node's second.
		final int[] ids = new TransactionTemplate(transactionManager).execute(new TransactionCallback<int[]>() {
			public int[] doInTransaction(TransactionStatus status) {
				DefaultNodeGroup group = new DefaultNodeGroup();
				group.setName(RUN + "-auto");
				// Trusted network 1 must already exist in the database.
				group.setTrustedNetwork((TrustedNetwork) trustedNetworkDao.getById(1));
				// The criteria are stored as Java serialization bytes encoded in Base64.
				group.setAutoMemberCriteria(Base64.encodeBase64String(SerializationUtils.serialize(criteria)));
				NodeGroup savedGroup = nodeGroupDao.save(group);
				DefaultNode node = new DefaultNode();
				node.setName(RUN + "-member");
				node.setType(PolicyNodeType.WORKSTATION);
				// The node's hardware type matches the criteria, so the rebuild is expected to add
				// it to the group.
				node.setHardwareType(RUN + "-hw");
				return new int[] { savedGroup.getId(), nodeDao.save(node).getId() };
			}
		});

		runs.run(runs.save(RUN + "-autogroups", QuartzAutoGroupRebuildJob.class.getName(), Collections.<String, String>emptyMap()));

		// Exactly one live membership row, with delete_time null, must link the group and the
		// node.
		assertEquals(1, jdbc.queryForInt("select count(*) from tnt_config.nodegroup_node where nodegroupid = ? and nodeid = ? and delete_time is null",
				ids[0], ids[1]));
	}

	@Test
	public void refreshMaterializedViewsShowsNewRows() throws Exception {
		// The row goes straight into the table, and the view does not show it until it is
		// refreshed, as the count of 0 confirms.
		jdbc.update("insert into tnt_config.desktop_app (name, app_version, creation_time) values (?, ?, ?)", RUN + "-app", "1.0",
				new Timestamp(System.currentTimeMillis()));
		String countInView = "select count(*) from tnt_config.desktop_app_instance_details where name = ?";
		assertEquals(0, jdbc.queryForInt(countInView, RUN + "-app"));

		StorableJob run = runs.run(runs.save(RUN + "-views", QuartzRefreshMaterializedViewsJob.class.getName(),
				Collections.singletonMap("ViewsToRefresh", "tnt_config.desktop_app_instance_details")));

		assertEquals(1, jdbc.queryForInt(countInView, RUN + "-app"));
		// The status counts refreshed and failed views; one view is named in ViewsToRefresh, which
		// gives 1 and 0.
		assertEquals("1 materialized views refreshed, 0 failed", run.getLastStatus());
	}

	@Test
	public void databaseFileCommandsRunsTheFile() throws Exception {
		// A temporary SQL file with two insert statements, deleted when the JVM exits.
		File commands = File.createTempFile("commands", ".sql");
		commands.deleteOnExit();
		FileUtils.writeStringToFile(commands, "insert into tnt_audit.logrecord (message, log_time) values ('" + RUN + "-file', now());\n"
				+ "insert into tnt_audit.logrecord (message, log_time) values ('" + RUN + "-file', now());", StandardCharsets.UTF_8);

		StorableJob run = runs.run(runs.save(RUN + "-file", QuartzDatabaseFileCommandsJob.class.getName(),
				Collections.singletonMap("CommandFilename", commands.getPath())));

		// The status string is true on success, and both inserts must have run, which gives 2
		// rows.
		assertEquals("true", run.getLastStatus());
		assertEquals(2, jdbc.queryForInt("select count(*) from tnt_audit.logrecord where message = ?", RUN + "-file"));
	}

	@Test
	public void domainImportReadsTheDirectory() throws Exception {
		// The directory listens on the loopback address on a port the system picks (port 0) and
		// accepts the admin bind; it is seeded from seed.ldif before it starts listening.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", "secret");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
		directory.importFromLDIF(true, DomainImportServiceTest.resource("seed.ldif"));
		directory.startListening();
		try {
			// Creates a domain pointing at the directory through DomainImportServiceTest, passing
			// the port the directory actually listens on; the other arguments are used as they
			// stand.
			int domainId = DomainImportServiceTest.domain(context, "example.com", 2, directory.getListenPort(), true);

			StorableJob run = runs.run(runs.save(RUN + "-import", QuartzDomainImportJob.class.getName(),
					Collections.singletonMap(QuartzDomainImportJob.DOMAIN_ID_ATTRIBUTE_KEY, Integer.toString(domainId))));

			// The status must report 3 users processed, and alice, bob and carol must be stored as
			// live identities of the domain, compared in name order.
			assertTrue(run.getLastStatus(), String.valueOf(run.getLastStatus()).contains("Users: 3 processed"));
			assertEquals(Arrays.asList("alice", "bob", "carol"), jdbc.queryForList("select p.name from tnt_config.policyidentity p"
					+ " join tnt_config.identity u on u.id = p.id where p.domainid = ? and p.delete_time is null order by p.name", String.class, domainId));
		} finally {
			directory.shutDown(true);
		}
	}

	@Test
	public void dataExportSendsTheRowsByFtp() throws Exception {
		File home = new File(FileUtils.getTempDirectory(), RUN + "-ftp");
		home.mkdirs();
		// Binds a free loopback port and closes it at once, so that the FTP listener can be given
		// that port number.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = socket.getLocalPort();
		socket.close();
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		serverFactory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("export");
		user.setPassword("secret");
		user.setHomeDirectory(home.getPath());
		// The export user needs write permission to upload into its home folder.
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		serverFactory.getUserManager().save(user);
		FtpServer server = serverFactory.createServer();
		server.start();
		try {
			// The row is a minute old and tagged in charge_currency, so an export starting two
			// minutes back includes it.
			jdbc.update("insert into tnt_audit.connectattempt (packet_time, charge_currency) values (?, ?)", new Timestamp(System.currentTimeMillis() - 60000), RUN + "-export");
			DataExportJob export = new DefaultDataObjectFactory().createDataExportJob();
			// Passive FTP to the loopback host and port, with the user set up above.
			export.setRemoteCopyMethod(AbstractRemoteCopyable.PASSIVE_FTP);
			export.setRemoteHost("127.0.0.1:" + port);
			export.setRemoteUser("export");
			export.setRemotePassword("secret");
			export.setExportStartDate(new Date(System.currentTimeMillis() - 120000));

			// The stored job's attributes are taken from the StorableJob that DataExportJobUtil
			// builds from the export settings.
			runs.run(runs.save(RUN + "-export", QuartzDataExportJob.class.getName(), DataExportJobUtil.createStorableJob(export).getAttributes()));

			// The uploaded file is expected to be named after the table, with a _1.csv suffix.
			File exported = new File(home, "tnt_audit.connectattempt_1.csv");
			assertTrue(FileUtils.readFileToString(exported, StandardCharsets.UTF_8).contains(RUN + "-export"));
		} finally {
			// Stops the server, removes the FTP folder and deletes the inserted row whether or not
			// the assertions passed.
			server.stop();
			FileUtils.deleteQuietly(home);
			jdbc.update("delete from tnt_audit.connectattempt where charge_currency = ?", RUN + "-export");
		}
	}

	@Test
	public void vdiProfileThresholdsFollowTheReports() throws Exception {
		// One calculation component, average user CPU compared with greater-than; its thresholds
		// are left for the job to fill in.
		final VdiRatingProfileCalculationComponent component = new VdiRatingProfileCalculationComponent();
		component.setComparison(VdiRatingProfileCalculatorComparison.GREATER_THAN);
		// Cast to a raw Class to fit the setter's parameter type.
		component.setCalculatorClass((Class) AverageUserCpuPercentVdiRatingProfileCalculator.class);
		final VdiRatingProfile profile = new VdiRatingProfile();
		profile.setName(RUN + "-vdi");
		profile.setCreationTime(new Date());
		profile.setCalculationComponents(new ArrayList<VdiRatingProfileCalculationComponent>(Collections.singletonList(component)));
		// The profile and the node are saved in one transaction, which returns the node id.
		int nodeId = new TransactionTemplate(transactionManager).execute(new TransactionCallback<Integer>() {
			public Integer doInTransaction(TransactionStatus status) {
				vdiRatingProfileDao.save(profile);
				DefaultNode node = new DefaultNode();
				node.setName(RUN + "-vdi");
				node.setType(PolicyNodeType.WORKSTATION);
				return nodeDao.save(node).getId();
			}
		});
		// no DAO writes summary reports (JdbcSummaryReportDaoImpl.add is no longer used): ten hourly
		// reports of the machine, average user CPU 1 to 10
		long now = System.currentTimeMillis();
		// Report i starts i hours ago and lasts 3,000,000 ms, i.e. 50 minutes, so even the tenth,
		// starting 10 hours ago, falls within the one day the job looks back.
		for (int i = 1; i <= 10; i++) {
			jdbc.update("insert into tnt_audit.summaryreports (node_id, start_date, end_date, cpu_avg_user) values (?, ?, ?, ?)", nodeId,
					new Timestamp(now - i * 3600000L), new Timestamp(now - i * 3600000L + 3000000L), (double) i);
		}
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put(QuartzCalculateVdiProfileThresholdJob.PROFILE_NAME_ATTR_KEY, profile.getName());
		// One day back covers all ten reports, and reports count whether or not a user was logged
		// in.
		attributes.put(QuartzCalculateVdiProfileThresholdJob.DAY_COUNT_ATTR_KEY, "1");
		attributes.put(QuartzCalculateVdiProfileThresholdJob.ONLY_WHEN_USER_LOGGED_IN_ATTR_KEY, "false");

		runs.run(runs.save(RUN + "-vdi", QuartzCalculateVdiProfileThresholdJob.class.getName(), attributes));

		// Reads the profile back by name and takes its single component.
		VdiRatingProfileCalculationComponent recalculated = vdiRatingProfileDao.getByName(profile.getName()).getCalculationComponents().iterator().next();
		// With averages of 1 to 10, the job must set the poor threshold to 9 and the fair
		// threshold to 8.
		assertEquals(Double.valueOf(9), recalculated.getPoorThreshold());
		assertEquals(Double.valueOf(8), recalculated.getFairThreshold());
	}
}
