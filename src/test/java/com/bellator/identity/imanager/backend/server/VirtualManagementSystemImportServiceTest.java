package com.bellator.identity.imanager.backend.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bellator.identity.common.data.DefaultStorableJob;
import com.bellator.identity.common.data.StorableJob;
import com.bellator.identity.common.data.VirtualMachineGroupType;
import com.bellator.identity.common.data.VirtualManagementSystem;
import com.bellator.identity.common.data.VirtualManagementSystemImportState;
import com.bellator.identity.common.data.VirtualManagementSystemImportStatus;
import com.bellator.identity.common.data.VirtualManagementSystemType;
import com.bellator.identity.imanager.backend.dao.data.StorableJobDao;
import com.bellator.identity.imanager.backend.dao.data.VirtualManagementSystemDao;
import com.bellator.identity.imanager.backend.job.QuartzVirtualManagementSystemImportJob;
import com.bellator.identity.imanager.backend.job.StorableJobRuns;
import com.bellator.identity.imanager.backend.service.SchedulerService;
import com.bellator.identity.imanager.backend.service.VirtualManagementSystemImportService;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.codehaus.xfire.XFire;
import org.codehaus.xfire.client.XFireProxyFactory;
import org.codehaus.xfire.service.Service;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quartz.impl.triggers.SimpleTriggerImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

import stubs.vms.NutanixPrismStandInServer;
import stubs.vms.VcenterStandInServer;
import stubs.vms.XenServerStandInServer;

/**
 * Imports from the vCenter, XenServer and Nutanix stand-ins through the exported
 * VirtualManagementSystemImportService, and runs the VMS import and host statistics jobs under
 * the scheduler.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class VirtualManagementSystemImportServiceTest {

	/**
	 * Used both to look the service up in XFire's registry and to build its in-process URL.
	 */
	private static final String SERVICE_NAME = "VirtualManagementSystemImportService";

	private static VcenterStandInServer vcenter;
	private static XenServerStandInServer xenServer;
	private static NutanixPrismStandInServer nutanix;

	@Autowired
	private XFire xfire;
	@Autowired
	private VirtualManagementSystemImportService importService;
	@Autowired
	private VirtualManagementSystemDao virtualManagementSystemDao;
	@Autowired
	private SchedulerService schedulerService;
	@Autowired
	private StorableJobDao storableJobDao;
	@Autowired
	private PlatformTransactionManager transactionManager;
	@Autowired
	private DataSource dataSource;

	private VirtualManagementSystemImportService client;
	private TransactionTemplate tt;
	private JdbcTemplate jdbc;
	/**
	 * JUnit makes a new instance for each test, so this list holds only the current test's VMS
	 * ids.
	 */
	private final List<Integer> vmsIds = new ArrayList<Integer>();

	@BeforeClass
	public static void startStandIns() throws Exception {
		vcenter = new VcenterStandInServer(VcenterStandInServer.DEFAULT_USER, VcenterStandInServer.DEFAULT_PASSWORD);
		// Started with port 0; the tests read the actual port back with getPort.
		vcenter.start(0);
		xenServer = new XenServerStandInServer(XenServerStandInServer.DEFAULT_USER, XenServerStandInServer.DEFAULT_PASSWORD);
		xenServer.start(0);
		nutanix = new NutanixPrismStandInServer(NutanixPrismStandInServer.DEFAULT_USER, NutanixPrismStandInServer.DEFAULT_PASSWORD);
		nutanix.start(0);
	}

	@AfterClass
	public static void stopStandIns() {
		vcenter.stop();
		xenServer.stop();
		nutanix.stop();
	}

	@Before
	public void setUp() throws Exception {
		// a SOAP client of the exported service over XFire's in-process transport
		Service service = xfire.getServiceRegistry().getService(SERVICE_NAME);
		// The xfire.local transport sends each SOAP call through XFire in-process, with no HTTP
		// server.
		client = (VirtualManagementSystemImportService) new XFireProxyFactory(xfire).create(service, "xfire.local://" + SERVICE_NAME);
		tt = new TransactionTemplate(transactionManager);
		jdbc = new JdbcTemplate(dataSource);
	}

	/** Soft-deletes the VMS entries made here, which also deactivates their statistics jobs. */
	@After
	public void removeVmsEntries() {
		// Each delete runs in its own transaction, so a failure on one entry does not roll back
		// the others.
		for (final Integer id : vmsIds) {
			tt.execute(new TransactionCallback<Object>() {
				public Object doInTransaction(TransactionStatus status) {
					virtualManagementSystemDao.delete(virtualManagementSystemDao.getById(id));
					return null;
				}
			});
		}
	}

	@Test
	public void importsMachinesDatastoresAndHostsFromEachKindOfVms() throws Exception {
		ByteArrayOutputStream wsdl = new ByteArrayOutputStream();
		xfire.generateWSDL(SERVICE_NAME, wsdl);
		// The generated WSDL must list the initiateImport operation.
		assertTrue(wsdl.toString("UTF-8").contains("initiateImport"));

		int vc = saveVms(VirtualManagementSystemType.VMWARE_VC_2X, vcenter.getPort(), VcenterStandInServer.DEFAULT_USER, VcenterStandInServer.DEFAULT_PASSWORD);
		// vCenter is imported with FOLDER grouping. The expected names are sorted because
		// assertImported orders nodes by name.
		assertImported(importAndWait(vc, VirtualMachineGroupType.FOLDER), vc, Arrays.asList("db01", "desk01", "web01"), "esx01.lab.local");
		// the vCenter's VM folder "Desktops" becomes a node group of this VMS
		assertEquals(1, jdbc.queryForInt("select count(*) from tnt_config.nodegroup g join tnt_config.policynode p on p.id = g.id"
				+ " where p.vmsid = ? and p.name = ? and p.delete_time is null", vc, "Desktops"));

		int xs = saveVms(VirtualManagementSystemType.XENSERVER_4X, xenServer.getPort(), XenServerStandInServer.DEFAULT_USER, XenServerStandInServer.DEFAULT_PASSWORD);
		// XenServer and Nutanix are imported with no group type.
		assertImported(importAndWait(xs, null), xs, Arrays.asList("app01", "app02"), "xs01.lab.local");

		int nx = saveVms(VirtualManagementSystemType.NUTANIX_PRISM, nutanix.getPort(), NutanixPrismStandInServer.DEFAULT_USER, NutanixPrismStandInServer.DEFAULT_PASSWORD);
		assertImported(importAndWait(nx, null), nx, Arrays.asList("vdi01", "vdi02", "vdi03"), "ahv01");
	}

	@Test
	public void importFromUnreachableVmsEndsInError() throws Exception {
		// Binding to port 0 on loopback yields a free port; closing the socket right away leaves
		// nothing listening there, so the import gets a refused connection.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int closedPort = socket.getLocalPort();
		socket.close();
		int id = saveVms(VirtualManagementSystemType.XENSERVER_4X, closedPort, "root", "xenroot");

		VirtualManagementSystemImportStatus status = importAndWait(id, null);
		assertEquals(VirtualManagementSystemImportState.ERROR, status.getState());
		assertNotNull(status.getError());
		// The error message is also the assertion message, so a different error shows what
		// happened.
		assertTrue(status.getError().getMessage(), status.getError().getMessage().contains("Connection refused"));
		// A failed import must leave no policy nodes for the VMS.
		assertEquals(0, jdbc.queryForInt("select count(*) from tnt_config.policynode where vmsid = ?", id));
	}

	@Test
	public void scheduledImportAndHostStatisticsJobsRun() throws Exception {
		StorableJobRuns runs = new StorableJobRuns(schedulerService, storableJobDao, transactionManager);
		final int id = saveVms(VirtualManagementSystemType.VMWARE_VC_2X, vcenter.getPort(), VcenterStandInServer.DEFAULT_USER, VcenterStandInServer.DEFAULT_PASSWORD);

		Map<String, String> attributes = new HashMap<String, String>();
		// The job finds its VMS through this attribute, stored as a string.
		attributes.put(QuartzVirtualManagementSystemImportJob.VMS_ID_ATTRIBUTE_KEY, Integer.toString(id));
		StorableJob importRun = runs.run(runs.save("vmstest-import", QuartzVirtualManagementSystemImportJob.class.getName(), attributes));
		// the job's result is the import's audit message, which the import also keeps on the VMS entry
		assertEquals(importRun.getLastStatus(), jdbc.queryForObject("select lastimportstatus from tnt_config.virtualmanagementsystem where id = ?", String.class, id));
		assertEquals(1, jdbc.queryForInt("select count(*) from tnt_config.vmhost where vmsid = ? and delete_time is null", id));

		// the statistics job the VMS entry got when it was saved, due now
		final DefaultStorableJob statJob = tt.execute(new TransactionCallback<DefaultStorableJob>() {
			public DefaultStorableJob doInTransaction(TransactionStatus status) {
				StorableJob job = virtualManagementSystemDao.getById(id).getHostStatImportJob();
				((SimpleTriggerImpl) job.getSchedule()).setStartTime(new Date(System.currentTimeMillis() + 1000));
				return (DefaultStorableJob) storableJobDao.save(job);
			}
		});
		// The job is removed in the finally block so it does not stay in the scheduler when the
		// wait fails.
		schedulerService.addJob(statJob);
		StorableJob statRun;
		try {
			statRun = runs.awaitRun(statJob);
		} finally {
			schedulerService.removeJob(statJob);
		}
		// The status text must report one host and no failures, whatever stands between the two
		// fixed parts.
		assertTrue(statRun.getLastStatus(), statRun.getLastStatus().startsWith("Statistics of 1 hosts of ")
				&& statRun.getLastStatus().endsWith(", 0 hosts failed"));
		// At least one statistics row with a positive average CPU figure must exist for this VMS's
		// hosts.
		assertTrue(jdbc.queryForInt("select count(*) from tnt_audit.hoststats s join tnt_config.vmhost h"
				+ " on h.id = s.vmhost_id where h.vmsid = ? and s.avg_cpu_used_percent > 0", id) > 0);
	}

	private int saveVms(VirtualManagementSystemType type, int port, String user, String password) {
		final VirtualManagementSystem vms = new VirtualManagementSystem();
		vms.setName("vmstest-" + type + "-" + port);
		vms.setType(type);
		vms.setIpHostname("127.0.0.1");
		vms.setPort(port);
		vms.setEncrypted(false);
		vms.setAdministratorName(user);
		vms.setAdministratorPassword(password);
		vms.setStatisticsInterval(5);
		// Saved in a transaction and recorded in vmsIds, so the @After method deletes it.
		int id = tt.execute(new TransactionCallback<Integer>() {
			public Integer doInTransaction(TransactionStatus status) {
				return virtualManagementSystemDao.save(vms).getId();
			}
		});
		vmsIds.add(id);
		return id;
	}

	/** Starts an import over SOAP and reads its status until it is done. */
	private VirtualManagementSystemImportStatus importAndWait(int vmsId, VirtualMachineGroupType groupType) throws Exception {
		String importId = client.initiateImport(vmsId, groupType, false);
		// Polls every 200 ms for up to 60 s; the assertion after the loop fails if the import is
		// still unfinished.
		long until = System.currentTimeMillis() + 60000;
		VirtualManagementSystemImportStatus status = client.getImportStatus(importId);
		while (!status.isComplete() && System.currentTimeMillis() < until) {
			Thread.sleep(200);
			status = client.getImportStatus(importId);
		}
		assertTrue("the import finished", status.isComplete());
		return status;
	}

	private void assertImported(VirtualManagementSystemImportStatus status, int vmsId, List<String> vmNames, String hostName) {
		// The message is the error rendered as a string, or "null" when there is none.
		assertNull(String.valueOf(status.getError()), status.getError());
		assertEquals(VirtualManagementSystemImportState.COMPLETE, status.getState());
		// Only live nodes of this VMS are listed, ordered by name; the exact list must match, so
		// extra or missing machines both fail.
		List<String> nodes = jdbc.queryForList("select p.name from tnt_config.node n join tnt_config.policynode p on p.id = n.id"
				+ " where p.vmsid = ? and p.delete_time is null order by p.name", String.class, vmsId);
		assertEquals(vmNames, nodes);
		// Exactly one live host, with the expected name.
		assertEquals(Collections.singletonList(hostName),
				jdbc.queryForList("select name from tnt_config.vmhost where vmsid = ? and delete_time is null", String.class, vmsId));
		// At least one live datastore must have been imported.
		assertTrue(jdbc.queryForInt("select count(*) from tnt_config.datastore where vmsid = ? and delete_time is null", vmsId) > 0);
	}
}
