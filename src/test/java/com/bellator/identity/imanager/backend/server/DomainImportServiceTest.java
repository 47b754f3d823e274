/*
 * Tests DomainImportService over SOAP and reads its effects straight from the database. A
 * class-wide in-memory LDAP server on a free loopback port is seeded from seed.ldif before any
 * test runs and shut down after all of them. Each test starts the HTTP server and builds an XFire
 * proxy. domain() creates or updates a named domain whose first controller points at that
 * directory with a fixed search layout. users(), memberships() and machineMemberships() return
 * sorted names for the assertions. The cases are an asynchronous LDAP import polled until it
 * completes, two imports expected to end in ERROR, and CSV and LDIF file imports.
 */
package com.bellator.identity.imanager.backend.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bellator.identity.common.backend.util.XFireUtil;
import com.bellator.identity.common.data.DataObjectFactory;
import com.bellator.identity.common.data.Domain;
import com.bellator.identity.common.data.DomainController;
import com.bellator.identity.common.data.DomainImportState;
import com.bellator.identity.common.data.DomainImportStatus;
import com.bellator.identity.common.data.LocalDomainImportType;
import com.bellator.identity.imanager.backend.dao.data.DomainDao;
import com.bellator.identity.imanager.backend.service.DomainImportService;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.sql.DataSource;

import org.codehaus.xfire.client.Client;
import org.codehaus.xfire.client.XFireProxyFactory;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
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

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * DomainImportService over SOAP: a domain imported from an LDAP directory (an UnboundID in-memory
 * server holding test/resources/import/seed.ldif) and from CSV and LDIF files, its status read back,
 * and the users, groups, memberships and machines it leaves in the database.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class DomainImportServiceTest {

		/**
		 * Static because the JUnit class hooks that start and stop it are static; tests read its
		 * listen port when building domains.
		 */
		private static InMemoryDirectoryServer directory;

	@Autowired
	private ApplicationContext context;

	@Autowired
	private DataSource dataSource;

	@Value("${http.port}")
	private int httpPort;

	private DomainImportService service;

	@BeforeClass
	public static void startDirectory() throws Exception {
		// The base DN, bind DN and password must match what domain() writes into each controller.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", "secret");
		// Port 0 binds a free loopback port, read back later with getListenPort(); a null socket
		// factory keeps the default.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		directory = new InMemoryDirectoryServer(config);
		// true clears the directory before the LDIF entries are added.
		directory.importFromLDIF(true, resource("seed.ldif"));
		directory.startListening();
	}

	@AfterClass
	public static void stopDirectory() {
		// true also closes client connections that are still open.
		directory.shutDown(true);
	}

	@Before
	public void connect() throws Exception {
		GatewayTestSupport.startServer(this.context, this.httpPort);
		XFireUtil xfireUtil = (XFireUtil) this.context.getBean("xfireUtil");
		this.service = (DomainImportService) new XFireProxyFactory().create(
				xfireUtil.createJaxbService(DomainImportService.class),
				"http://127.0.0.1:" + this.httpPort + "/services/DomainImportService");
		// Applies the project's default client properties to the XFire client behind the proxy.
		xfireUtil.addDefaultClientProperties(Client.getInstance(this.service));
	}

	@Test
	public void ldapImportStoresUsersGroupsAndMachines() throws Exception {
		// Controller type 2 with machine import on; initiateImport returns at once with an id to
		// poll.
		int domainId = domain(this.context, "example.com", 2, directory.getListenPort(), true);
		String importId = this.service.initiateImport(domainId, false, false);
		DomainImportStatus status = this.service.getImportStatus(importId);
		// Polls up to 300 times at 100 ms, about 30 s, until the status reports complete; the
		// error text is used as the assertion message.
		for (int wait = 0; !status.isComplete() && wait < 300; wait++) {
			Thread.sleep(100);
			status = this.service.getImportStatus(importId);
		}
		assertEquals(String.valueOf(status.getError()), DomainImportState.COMPLETE, status.getState());
		// The same state can also be read by domain id.
		assertEquals(DomainImportState.COMPLETE, this.service.getImportStatus(domainId).getState());
		assertEquals(3, status.getUsersProcessedFromDirectory());

		assertEquals(Arrays.asList("alice", "bob", "carol"), users(domainId, "%"));
		// Sorted group:user pairs, so alice appears once for each of her two groups.
		assertEquals(Arrays.asList("admins:alice", "staff:alice", "staff:bob", "staff:carol"), memberships(domainId, "%"));
		assertEquals(Arrays.asList("lab:ws-01", "lab:ws-02"), machineMemberships(domainId));
	}

	@Test
	public void unreachableDirectoryAndLegacyNtControllerEndInError() throws Exception {
		// Binding port 0 and closing the socket at once yields a loopback port with nothing
		// listening on it.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int closedPort = socket.getLocalPort();
		socket.close();
		int down = domain(this.context, "unreachable.example.com", 2, closedPort, true);
		// The synchronous call returns the final status directly instead of an id to poll.
		DomainImportStatus status = this.service.initiateImportSynchronous(down, false, false);
		assertEquals(DomainImportState.ERROR, status.getState());
		assertEquals(new ArrayList<String>(), users(down, "%"));

		// Type 0 against the working directory, so the failure comes from the controller type and
		// not from the connection.
		int nt = domain(this.context, "NTDOMAIN", 0, directory.getListenPort(), true);
		status = this.service.initiateImportSynchronous(nt, false, false);
		assertEquals(DomainImportState.ERROR, status.getState());
		assertTrue(String.valueOf(status.getError()), String.valueOf(status.getError()).contains("Legacy NT domains not supported"));
		assertEquals(new ArrayList<String>(), users(nt, "%"));
	}

	@Test
	public void csvAndLdifFileImportsAndUnreadableCsvIsRefused() throws Exception {
		// CSV rows carry names, no DNs: they are matched by name, in the manual domain (import turned on)
		final int manual = new JdbcTemplate(this.dataSource).queryForInt("select min(id) from tnt_config.domain where system_object");
		// Saved in its own transaction so the import that follows sees user import switched on.
		GatewayTestSupport.inTransaction(this.context, new TransactionCallback<Object>() {
			@Override
			public Object doInTransaction(TransactionStatus status) {
				DomainDao domainDao = (DomainDao) context.getBean("domainDao");
				Domain domain = (Domain) domainDao.getById(manual);
				domain.setUserImportEnabled(true);
				return domainDao.save(domain);
			}
		});
		// The groups file comes before the users file; both are read from the /import test
		// resources.
		DomainImportStatus status = this.service.initiateFileImportSynchronous(manual, file("groups.csv"), file("users.csv"),
				LocalDomainImportType.CSV, false, false);
		assertEquals(String.valueOf(status.getError()), DomainImportState.COMPLETE, status.getState());
		// The csv- pattern keeps the check to this import's users within the shared manual domain.
		assertEquals(Arrays.asList("csv-alice", "csv-bob", "csv-carol"), users(manual, "csv-%"));
		assertEquals(Arrays.asList("csv-admins:csv-alice", "csv-admins:csv-bob", "csv-staff:csv-bob", "csv-staff:csv-carol"),
				memberships(manual, "csv-%"));

		// Machine import is off; the controller still names the directory, but this domain is
		// filled from the LDIF files.
		int ldif = domain(this.context, "example.org", 2, directory.getListenPort(), false);
		status = this.service.initiateFileImportSynchronous(ldif, file("groups.ldif"), file("users.ldif"),
				LocalDomainImportType.LDIF, false, false);
		assertEquals(String.valueOf(status.getError()), DomainImportState.COMPLETE, status.getState());
		assertEquals(Arrays.asList("alice", "bob", "carol"), users(ldif, "%"));
		// The files give alice only the admins group, unlike the directory import above.
		assertEquals(Arrays.asList("admins:alice", "staff:bob", "staff:carol"), memberships(ldif, "%"));

		int bad = domain(this.context, "csv.example.com", 2, directory.getListenPort(), false);
		// users-bad.csv must be refused with a parse error and leave no users in the new domain.
		status = this.service.initiateFileImportSynchronous(bad, file("groups.csv"), file("users-bad.csv"),
				LocalDomainImportType.CSV, false, false);
		assertEquals(DomainImportState.ERROR, status.getState());
		assertTrue(String.valueOf(status.getError()), String.valueOf(status.getError()).contains("Failed to parse CSV data"));
		assertEquals(new ArrayList<String>(), users(bad, "%"));
	}

	/**
	 * The domain of this name (added when missing), whose one controller reads the test directory's
	 * layout at 127.0.0.1:port; machines are imported (from the directory only) when asked. The
	 * same names are used on every run: a directory entry's DN may stand in one domain only.
	 */
	public static int domain(final ApplicationContext context, final String name, final int controllerType, final int port, final boolean machines) {
		// inTransaction returns the callback's Integer, which intValue() unboxes.
		return GatewayTestSupport.inTransaction(context, new TransactionCallback<Integer>() {
			@Override
			public Integer doInTransaction(TransactionStatus status) {
				DataObjectFactory factory = (DataObjectFactory) context.getBean("dataObjectFactory");
				DomainDao domainDao = (DomainDao) context.getBean("domainDao");
				// Looking the domain up by name keeps one domain per name across runs; only a new
				// domain gets a fresh one-controller list, while an existing domain's first
				// controller is overwritten.
				Domain domain = domainDao.getByName(name);
				if (domain == null) {
					domain = factory.createDomain();
					domain.setName(name);
					domain.setControllers(new ArrayList<DomainController>(Arrays.asList(factory.createDomainController())));
				}
				DomainController controller = domain.getControllers().get(0);
				controller.setType(controllerType);
				controller.setHostName("127.0.0.1");
				controller.setPort(port);
				// These bind credentials are the ones startDirectory() registered with the
				// in-memory server.
				controller.setAdminName("cn=admin,dc=example,dc=com");
				controller.setAdminPassword("secret");
				controller.setBaseDn("dc=example,dc=com");
				controller.setUserSearchBase("ou=People");
				controller.setUserSearchFilter("(objectClass=inetOrgPerson)");
				controller.setGroupSearchBase("ou=Groups");
				controller.setGroupSearchFilter("(objectClass=groupOfNames)");
				controller.setGroupUserAttribute("member");
				controller.setLoginAttribute("uid");
				controller.setMailAttribute("mail");
				controller.setMachineSearchBase("ou=Machines");
				controller.setMachineSearchFilter("(objectClass=device)");
				controller.setMachineNameAttribute("cn");
				controller.setMachineGroupSearchBase("ou=MachineGroups");
				controller.setMachineGroupSearchFilter("(objectClass=groupOfNames)");
				controller.setMachineGroupNameAttribute("cn");
				controller.setMachineGroupMachineAttribute("member");
				domain.setUserImportEnabled(true);
				// User import is always on; machine import follows the argument.
				domain.setMachineImportEnabled(machines);
				return Integer.valueOf(domainDao.save(domain).getId());
			}
		}).intValue();
	}

	/**
	 * The names of the domain's users that match the pattern (SQL like).
	 */
	private List<String> users(int domainId, String namePattern) {
		// Joining identity keeps only users among the named identities, limited to the domain, the
		// like pattern and rows whose delete_time is null.
		return new JdbcTemplate(this.dataSource).queryForList("select p.name from tnt_config.policyidentity p"
				+ " join tnt_config.identity u on u.id = p.id where p.domainid = ? and p.name like ? and p.delete_time is null"
				+ " order by p.name", String.class, domainId, namePattern);
	}

	/**
	 * group:user for the domain's groups whose names match the pattern (SQL like).
	 */
	private List<String> memberships(int domainId, String namePattern) {
		// order by 1 sorts on the joined string, so admins:alice comes before staff:alice.
		return new JdbcTemplate(this.dataSource).queryForList("select g.name || ':' || u.name"
				+ " from tnt_config.identitygroup_identity m join tnt_config.policyidentity g on g.id = m.groupid"
				+ " join tnt_config.policyidentity u on u.id = m.uid"
				+ " where g.domainid = ? and g.name like ? and m.delete_time is null order by 1", String.class, domainId, namePattern);
	}

	private List<String> machineMemberships(int domainId) {
		// Both the group and the machine must belong to the domain, so domainId is bound twice.
		return new JdbcTemplate(this.dataSource).queryForList("select g.name || ':' || n.name"
				+ " from tnt_config.nodegroup_node m join tnt_config.policynode g on g.id = m.nodegroupid"
				+ " join tnt_config.policynode n on n.id = m.nodeid"
				+ " where g.domainid = ? and n.domainid = ? and m.delete_time is null order by 1", String.class, domainId, domainId);
	}

	private static DataHandler file(String name) {
		// Wraps a test resource file as a DataHandler for the SOAP call.
		return new DataHandler(new FileDataSource(new File(resource(name))));
	}

	public static String resource(String name) {
		// Resolves the name under /import on the test classpath and returns the URL's path as a
		// file path.
		return new File(DomainImportServiceTest.class.getResource("/import/" + name).getPath()).getPath();
	}
}
