package com.bellator.identity.imanager.backend.server;

import com.bellator.common.security.CertUtil;
import com.bellator.identity.common.backend.server.BackendServer;
import com.bellator.identity.common.data.DataObjectFactory;
import com.bellator.identity.common.data.Domain;
import com.bellator.identity.common.data.Gateway;
import com.bellator.identity.common.data.Password;
import com.bellator.identity.common.data.PasswordType;
import com.bellator.identity.common.data.User;
import com.bellator.identity.imanager.backend.dao.data.DomainDao;
import com.bellator.identity.imanager.backend.dao.data.GatewayDao;
import com.bellator.identity.imanager.backend.dao.data.PasswordDao;
import com.bellator.identity.imanager.backend.dao.data.RoleDao;
import com.bellator.identity.imanager.backend.dao.data.TrustedNetworkDao;
import com.bellator.identity.imanager.backend.dao.data.UserDao;

import java.io.File;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.x509.X509Name;
import org.codehaus.xfire.XFire;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * What the gateway tests share: this server's SOAP services on HTTP (as web.xml maps the XFire
 * servlet), gateways in the database, and the tools run as their command lines run them.
 */
public final class GatewayTestSupport {

	private static final Random RANDOM = new Random();

	private GatewayTestSupport() {
	}

	/**
	 * Serves the context's XFire services at http://127.0.0.1:PORT/services/ and
	 * /services/reporting/ (once for the whole test run, with the backend tests).
	 */
	public static void startServer(ApplicationContext context, int port) throws Exception {
		BackendServer.start((XFire) context.getBean("xfire"), port);
	}

	/**
	 * A system ID no other test run uses (seven digits at most, as the gateways pad them).
	 */
	public static int newSid() {
		return 1000000 + RANDOM.nextInt(8000000);
	}

	/**
	 * A self-signed certificate of the key pair, as a gateway's IHost certificate.
	 */
	public static X509Certificate certificate(KeyPair keys, String name) throws Exception {
		Date now = new Date();
		return CertUtil.createSelfSignedCertificate(new X509Name("CN=" + name), now,
				new Date(now.getTime() + 24L * 60 * 60 * 1000), keys, false, null, "SHA256withRSA");
	}

	/**
	 * Adds a gateway to the default collector group, as the administrator does.
	 */
	public static Gateway addGateway(final ApplicationContext context, final String name, final String fqmn,
			final int sid, final X509Certificate certificate, final String version) {
		return inTransaction(context, new TransactionCallback<Gateway>() {
			@Override
			@SuppressWarnings("unchecked")
			public Gateway doInTransaction(TransactionStatus status) {
				Gateway gateway = ((DataObjectFactory) context.getBean("dataObjectFactory")).createGateway();
				gateway.setName(name);
				gateway.setFQMN(fqmn);
				gateway.setSid(sid);
				gateway.setIHostCertificate(certificate);
				gateway.setSoftwareVersion(version);
				gateway.setTrustedNetwork(((TrustedNetworkDao) context.getBean("trustedNetworkDao")).getByName("Default"));
				return ((GatewayDao<Gateway>) context.getBean("gatewayDao")).save(gateway);
			}
		});
	}

	/**
	 * The name of the administrator that registers the collectors in these tests.
	 */
	public static final String ADMIN = "gwadmin";

	/**
	 * Gives the administrator (a user of the system domain with the administrator role, added when
	 * missing) a new password, as the console does.
	 * 
	 * @return the password
	 */
	public static String adminPassword(final ApplicationContext context) {
		final String password = "Reg-" + Long.toHexString(RANDOM.nextLong());
		inTransaction(context, new TransactionCallback<Object>() {
			@Override
			public Object doInTransaction(TransactionStatus status) {
				Domain systemDomain = null;
				for (Domain domain : ((DomainDao) context.getBean("domainDao")).getAll()) {
					if (domain.isSystemObject()) {
						systemDomain = domain;
					}
				}
				UserDao userDao = (UserDao) context.getBean("userDao");
				List<User> users = userDao.getByNameInDomain(ADMIN, systemDomain.getId());
				User admin;
				if (users.isEmpty()) {
					admin = ((DataObjectFactory) context.getBean("dataObjectFactory")).createUser();
					admin.setName(ADMIN);
					admin.setDomain(systemDomain);
					admin.setRole(((RoleDao) context.getBean("roleDao")).getById(600));
					admin = userDao.save(admin);
				} else {
					admin = users.get(0);
				}
				Password adminPassword = new Password();
				adminPassword.setType(PasswordType.USER);
				adminPassword.setAssociatedObjectId(admin.getId());
				adminPassword.setPassword(password);
				((PasswordDao) context.getBean("passwordDao")).save(adminPassword);
				return null;
			}
		});
		return password;
	}

	@SuppressWarnings("unchecked")
	public static Gateway gatewayBySid(final ApplicationContext context, final int sid) {
		return inTransaction(context, new TransactionCallback<Gateway>() {
			@Override
			public Gateway doInTransaction(TransactionStatus status) {
				return ((GatewayDao<Gateway>) context.getBean("gatewayDao")).getBySid(sid, false);
			}
		});
	}

	public static <T> T inTransaction(ApplicationContext context, TransactionCallback<T> callback) {
		return new TransactionTemplate((PlatformTransactionManager) context.getBean("transactionManager"))
				.execute(callback);
	}

	/**
	 * Runs a tool's main in a JVM of its own, as its command line does, with the settings given as
	 * Java system properties (besides those of this run: database, server folder, HTTP port).
	 * 
	 * @return its exit status, then what it printed
	 */
	public static Object[] runTool(Class<?> tool, Map<String, String> properties, String... args)
			throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		for (String module : new String[] { "java.lang", "java.io", "java.util" }) {
			command.add("--add-opens");
			command.add("java.base/" + module + "=ALL-UNNAMED");
		}
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		for (String name : new String[] { "db.url", "manager.home", "http.port" }) {
			if (System.getProperty(name) != null) {
				command.add("-D" + name + "=" + System.getProperty(name));
			}
		}
		for (Map.Entry<String, String> property : properties.entrySet()) {
			command.add("-D" + property.getKey() + "=" + property.getValue());
		}
		command.add(tool.getName());
		for (String arg : args) {
			command.add(arg);
		}
		File printed = File.createTempFile(tool.getSimpleName(), ".out");
		try {
			Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(printed).start();
			if (!process.waitFor(120, TimeUnit.SECONDS)) {
				process.destroyForcibly();
				throw new IllegalStateException(tool.getSimpleName() + " did not end: "
						+ FileUtils.readFileToString(printed, "UTF-8"));
			}
			return new Object[] { Integer.valueOf(process.exitValue()), FileUtils.readFileToString(printed, "UTF-8") };
		} finally {
			printed.delete();
		}
	}
}
