package com.bellator.identity.imanager.backend.job;

import static org.junit.Assert.assertEquals;

import com.bellator.identity.common.data.DefaultNode;
import com.bellator.identity.common.data.DefaultNodeGroup;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.NodeGroup;
import com.bellator.identity.common.data.PolicyNodeType;
import com.bellator.identity.common.data.StorableJob;
import com.bellator.identity.common.data.TrustedNetwork;
import com.bellator.identity.common.reporting.Groupable;
import com.bellator.identity.common.reporting.ReportField;
import com.bellator.identity.common.reporting.ReportParameterFactory;
import com.bellator.identity.common.reporting.ReportParameterGroup;
import com.bellator.identity.common.reporting.ReportParameterGroupingOperator;
import com.bellator.identity.imanager.backend.dao.data.NodeDao;
import com.bellator.identity.imanager.backend.dao.data.NodeGroupDao;
import com.bellator.identity.imanager.backend.dao.data.StorableJobDao;
import com.bellator.identity.imanager.backend.dao.data.TrustedNetworkDao;
import com.bellator.identity.imanager.backend.service.SchedulerService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.sql.DataSource;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Each Quartz job runs once from the scheduler service of the running context, by its class name
 * as a stored job's command, and does its work in the database.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class QuartzJobsTest {

	private static final String RUN = "jobtest" + Long.toString(System.currentTimeMillis(), 36);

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

	private StorableJobRuns runs;
	private JdbcTemplate jdbc;

	@Before
	public void setUp() {
		runs = new StorableJobRuns(schedulerService, storableJobDao, transactionManager);
		jdbc = new JdbcTemplate(dataSource);
	}

	@Test
	public void autoGroupRebuildAddsMatchingMachines() throws Exception {
		final ReportParameterGroup criteria = new ReportParameterGroup();
		criteria.setGroupingOperator(ReportParameterGroupingOperator.AND);
		Collection<Groupable> parameters = new ArrayList<Groupable>();
		parameters.add(ReportParameterFactory.createEqualsReportParameter(ReportField.HARDWARE_TYPE, RUN + "-hw"));
		criteria.setParameters(parameters);
		final int[] ids = new TransactionTemplate(transactionManager).execute(new TransactionCallback<int[]>() {
			public int[] doInTransaction(TransactionStatus status) {
				DefaultNodeGroup group = new DefaultNodeGroup();
				group.setName(RUN + "-auto");
				group.setTrustedNetwork((TrustedNetwork) trustedNetworkDao.getById(1));
				group.setAutoMemberCriteria(Base64.encodeBase64String(SerializationUtils.serialize(criteria)));
				NodeGroup savedGroup = nodeGroupDao.save(group);
				DefaultNode node = new DefaultNode();
				node.setName(RUN + "-member");
				node.setType(PolicyNodeType.WORKSTATION);
				node.setHardwareType(RUN + "-hw");
				return new int[] { savedGroup.getId(), nodeDao.save(node).getId() };
			}
		});

		runs.run(runs.save(RUN + "-autogroups", QuartzAutoGroupRebuildJob.class.getName(), Collections.<String, String>emptyMap()));

		assertEquals(1, jdbc.queryForInt("select count(*) from tnt_config.nodegroup_node where nodegroupid = ? and nodeid = ? and delete_time is null",
				ids[0], ids[1]));
	}

	@Test
	public void refreshMaterializedViewsShowsNewRows() throws Exception {
		jdbc.update("insert into tnt_config.desktop_app (name, app_version, creation_time) values (?, ?, ?)", RUN + "-app", "1.0",
				new Timestamp(System.currentTimeMillis()));
		String countInView = "select count(*) from tnt_config.desktop_app_instance_details where name = ?";
		assertEquals(0, jdbc.queryForInt(countInView, RUN + "-app"));

		StorableJob run = runs.run(runs.save(RUN + "-views", QuartzRefreshMaterializedViewsJob.class.getName(),
				Collections.singletonMap("ViewsToRefresh", "tnt_config.desktop_app_instance_details")));

		assertEquals(1, jdbc.queryForInt(countInView, RUN + "-app"));
		assertEquals("1 materialized views refreshed, 0 failed", run.getLastStatus());
	}

	@Test
	public void databaseFileCommandsRunsTheFile() throws Exception {
		File commands = File.createTempFile("commands", ".sql");
		commands.deleteOnExit();
		FileUtils.writeStringToFile(commands, "insert into tnt_audit.logrecord (message, log_time) values ('" + RUN + "-file', now());\n"
				+ "insert into tnt_audit.logrecord (message, log_time) values ('" + RUN + "-file', now());", StandardCharsets.UTF_8);

		StorableJob run = runs.run(runs.save(RUN + "-file", QuartzDatabaseFileCommandsJob.class.getName(),
				Collections.singletonMap("CommandFilename", commands.getPath())));

		assertEquals("true", run.getLastStatus());
		assertEquals(2, jdbc.queryForInt("select count(*) from tnt_audit.logrecord where message = ?", RUN + "-file"));
	}
}
