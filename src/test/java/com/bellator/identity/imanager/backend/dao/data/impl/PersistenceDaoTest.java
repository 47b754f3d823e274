/*
 * Saves records and reads them back through four DAO beans of the application context: archived
 * reports, trusted networks, URL details, and application services, the last saved inside a
 * TransactionTemplate on the context's transaction manager. Names and URLs carry a random UUID, so
 * repeated runs against the same database do not collide on them.
 */
package com.bellator.identity.imanager.backend.dao.data.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.net.URI;
import java.net.URL;
import java.util.UUID;

import javax.sql.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

import com.bellator.identity.common.data.ApplicationService;
import com.bellator.identity.common.data.ApplicationServiceType;
import com.bellator.identity.common.data.ArchivedReport;
import com.bellator.identity.common.data.DefaultArchivedReport;
import com.bellator.identity.common.data.DefaultApplicationService;
import com.bellator.identity.common.data.DefaultTrustedNetwork;
import com.bellator.identity.common.data.TrustedNetwork;
import com.bellator.identity.common.data.UrlDetails;
import com.bellator.identity.imanager.backend.dao.data.ApplicationServiceDao;
import com.bellator.identity.imanager.backend.dao.data.ArchivedReportDao;
import com.bellator.identity.imanager.backend.dao.data.TrustedNetworkDao;
import com.bellator.identity.imanager.backend.dao.data.UrlDetailsDao;

/**
 * The three kinds of 027 DAO save and read back through the context's beans: Hibernate (a custom
 * type; a named query run on save), JDBC, and JPA (unit VMS) inside the JTA transaction manager.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class PersistenceDaoTest {

	@Autowired
	private ArchivedReportDao archivedReportDao;

	@Autowired
	private TrustedNetworkDao trustedNetworkDao;

	@Autowired
	private UrlDetailsDao urlDetailsDao;

	@Autowired
	private ApplicationServiceDao applicationServiceDao;

	@Autowired
	private PlatformTransactionManager transactionManager;

	@Autowired
	private DataSource dataSource;

	@Test
	public void hibernateDaoSavesCustomTypeAndRunsNamedQuery() throws Exception {
		DefaultArchivedReport report = new DefaultArchivedReport();
		// The report URL is a java.net.URL and must read back equal to the one saved.
		report.setReportUrl(new URL("http://127.0.0.1:8080/reports/" + UUID.randomUUID()));
		report.setReportStatus(3);
		// save returns the stored object, whose id is used to read it back; the report is deleted
		// afterwards.
		ArchivedReport saved = this.archivedReportDao.save(report);
		ArchivedReport read = this.archivedReportDao.getById(saved.getId());
		assertEquals(report.getReportUrl(), read.getReportUrl());
		assertEquals(3, read.getReportStatus());
		this.archivedReportDao.delete(read);

		// a new trusted network gets its default logging policy from the named query addDefaultLoggingPolicy
		DefaultTrustedNetwork network = new DefaultTrustedNetwork();
		network.setName("persistence test " + UUID.randomUUID());
		TrustedNetwork savedNetwork = this.trustedNetworkDao.save(network);
		assertEquals(network.getName(), this.trustedNetworkDao.getById(savedNetwork.getId()).getName());
		// Exactly one row of tnt_config.policy must refer to the new network, counted with plain
		// SQL rather than through the DAO.
		assertEquals(1, new JdbcTemplate(this.dataSource).queryForInt(
				"select count(*) from tnt_config.policy where trustednetworkid = ?", savedNetwork.getId()));
		// Deletes the network as read back by its id, not the object built before saving.
		this.trustedNetworkDao.delete(this.trustedNetworkDao.getById(savedNetwork.getId()));
	}

	@Test
	public void jdbcDaoSavesAndReads() throws Exception {
		URI url = URI.create("http://example.org/" + UUID.randomUUID());
		// add takes only the URI and returns the stored details, including the id.
		UrlDetails added = this.urlDetailsDao.add(url);
		UrlDetails read = this.urlDetailsDao.getById(added.getId(), false);
		assertEquals(url, read.getUrl());
		// The same id must come back when the details are looked up by URL; the two false flags
		// are passed as they stand.
		assertEquals(added.getId(), this.urlDetailsDao.getByUrl(url, false, false).getId());
	}

	@Test
	public void jpaDaoSavesAndReadsInTransaction() throws Exception {
		final ApplicationService service = new DefaultApplicationService();
		service.setName("persistence test " + UUID.randomUUID());
		// Takes the first constant of the enum, whichever it is.
		service.setType(ApplicationServiceType.values()[0]);
		// The save runs in a transaction that commits when the callback returns, so the read after
		// it finds the service only if that commit happened.
		new TransactionTemplate(this.transactionManager).execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				PersistenceDaoTest.this.applicationServiceDao.save(service);
			}
		});
		ApplicationService read = this.applicationServiceDao.getByName(service.getName());
		assertNotNull(read);
		assertEquals(service.getType(), read.getType());
	}
}
