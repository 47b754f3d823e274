package com.bellator.identity.imanager.backend.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.data.ArchivedReport;
import com.bellator.identity.common.data.DefaultCustomReport;
import com.bellator.identity.common.data.DefaultReportCategory;
import com.bellator.identity.common.data.DefaultReportFilter;
import com.bellator.identity.common.data.ReportCategory;
import com.bellator.identity.common.data.ReportFilter;
import com.bellator.identity.common.export.ExportFormat;
import com.bellator.identity.common.reporting.DefaultReport;
import com.bellator.identity.common.reporting.Groupable;
import com.bellator.identity.common.reporting.Report;
import com.bellator.identity.common.reporting.ReportField;
import com.bellator.identity.common.reporting.ReportParameterFactory;
import com.bellator.identity.common.reporting.ReportParameterGroup;
import com.bellator.identity.common.reporting.ReportParameterGroupingOperator;
import com.bellator.identity.common.reporting.ReportResult;
import com.bellator.identity.common.reporting.ReportSortParameter;
import com.bellator.identity.common.reporting.ReportSortParameterFactory;
import com.bellator.identity.common.reporting.ReportType;
import com.bellator.identity.imanager.backend.dao.reporting.export.impl.APIV1ReportExportDaoImpl;
import com.bellator.identity.imanager.backend.service.ReportingService;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.activation.DataHandler;
import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import stubs.reporting.ReportApiStandInServer;

import com.sun.net.httpserver.HttpServer;

/**
 * The reporting service's jobs in the running context against the database: a report saved, read
 * and run; filters and categories saved, read and deleted; custom reports run from pending to
 * done, cancelled and archived (through the API exporter and its stand-in).
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class ReportingServiceTest {

	/** Unique to this run, so rows of earlier runs do not match. */
	private static final String RUN = "rep" + Long.toString(System.currentTimeMillis(), 36);

	@Autowired
	private ReportingService reportingService;

	@Autowired
	private DataSource dataSource;

	@Autowired
	private APIV1ReportExportDaoImpl apiReportExportDao;

	/** Three connection records between addresses unique to this run; the third is an hour before the others. */
	static String[] insertConnections(DataSource dataSource, Date now) {
		// With a non-negative nanoTime, a falls in 20 to 219 and b in 1 to 250. For example
		// nanoTime 123456789 gives a = 189 + 20 = 209 and b = 617283 % 250 + 1 = 34, so the source
		// address is 10.209.34.1.
		int a = (int) (System.nanoTime() % 200) + 20;
		int b = (int) ((System.nanoTime() / 200) % 250) + 1;
		String src = "10." + a + "." + b + ".1", dst = "10." + a + "." + b + ".2", old = "10." + a + "." + b + ".3";
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		// The ?::inet casts turn the string parameters into the database's inet type; protocol,
		// port and accepted are the same for all three rows.
		String insert = "insert into tnt_audit.connectattempt (packet_time, protocol, src_ip, dst_ip, dst_port_icmp_code, accepted) values (?, 6, ?::inet, ?::inet, 443, true)";
		// Two rows from src to dst, 60 s and 30 s before now, both inside a ten-minute window.
		jdbc.update(insert, new Date(now.getTime() - 60000), src, dst);
		jdbc.update(insert, new Date(now.getTime() - 30000), src, dst);
		// The third row has its own source and lies 3,600,000 ms (one hour) back, outside the
		// report's window.
		jdbc.update(insert, new Date(now.getTime() - 3600000), old, dst);
		return new String[] { src, dst, old };
	}

	/** Connection counts per source and destination in the last ten minutes. */
	static Report connectionsReport(String id) {
		Date now = new Date();
		DefaultReport report = new DefaultReport();
		report.setId(id);
		report.setName("Connections " + id);
		report.setType(ReportType.CONNECTION_RECORDS);
		report.setColumns(new ReportField[] { ReportField.SOURCE_IP_ADDRESS, ReportField.DESTINATION_IP_ADDRESS, ReportField.CONNECTION_COUNT });
		Collection<Groupable> params = new ArrayList<Groupable>();
		// Window from now minus 600,000 ms (ten minutes) up to now, evaluated when the report is
		// built, not when it is run.
		params.add(ReportParameterFactory.createBetweenReportParameter(ReportField.TIME, new Date[] { new Date(now.getTime() - 600000), now }));
		ReportParameterGroup group = new ReportParameterGroup();
		group.setGroupingOperator(ReportParameterGroupingOperator.AND);
		group.setParameters(params);
		report.setParameters(group);
		// The sort is descending by connection count, so the busiest pair comes first.
		report.setSortParameters(new ReportSortParameter[] { ReportSortParameterFactory.createDescendingReportSortParameter(ReportField.CONNECTION_COUNT) });
		return report;
	}

	@Test
	public void runAReportAndReadItsResult() throws Exception {
		String[] ips = insertConnections(dataSource, new Date());
		reportingService.saveReport(connectionsReport(RUN));
		Report saved = reportingService.getReport(RUN);
		assertEquals("Connections " + RUN, saved.getName());

		// both recent records in one row; the hour-old one is outside the report's time range
		ReportResult result = reportingService.runReport(saved);
		List<String> rows = new ArrayList<String>();
		for (List row : result.getReportResults()) {
			rows.add(((InetAddress) row.get(0)).getHostAddress() + ">" + ((InetAddress) row.get(1)).getHostAddress() + "=" + row.get(2));
		}
		// The row list is the failure message, so a miss shows every row that came back.
		assertTrue(rows.toString(), rows.contains(ips[0] + ">" + ips[1] + "=2"));
		for (String row : rows) {
			// No row may start with the hour-old source, whatever its destination or count.
			assertTrue(row, !row.startsWith(ips[2] + ">"));
		}
	}

	@Test
	public void filtersAndCategories() throws Exception {
		DefaultReportFilter first = reportingService.saveReportFilter(filter("a", "src_ip::10.1.1.1"));
		DefaultReportFilter second = reportingService.saveReportFilter(filter("b", "dest_app::5|7"));
		assertEquals("dest_app::5|7", reportingService.getReportFilter(second.getId()).getFilter());
		assertTrue(names(reportingService.getReportFilters().getReportFilters()).contains(RUN + "-a"));
		// The filter is deleted by passing a freshly read copy; the second filter must survive, as
		// the next assertion checks.
		reportingService.deleteReportFilter(reportingService.getReportFilter(first.getId()));
		assertNull(reportingService.getReportFilter(first.getId()));
		assertNotNull(reportingService.getReportFilter(second.getId()));
		try {
			// filters go through saveReportFilter; the generic save takes categories and reports only
			reportingService.save(filter("c", "x"));
			// Reached only if save accepted the filter instead of throwing
			// IllegalArgumentException.
			fail("a filter was taken by save");
		} catch (IllegalArgumentException expected) {
		}

		// The generic save returns the stored category with its assigned id, which the later reads
		// and delete use.
		DefaultReportCategory one = (DefaultReportCategory) reportingService.save(category("one"));
		DefaultReportCategory two = (DefaultReportCategory) reportingService.save(category("two"));
		assertEquals(RUN + "-two", reportingService.getReportCategory(two.getId()).getName());
		assertTrue(categoryNames().contains(RUN + "-one"));
		reportingService.delete(reportingService.getReportCategory(one.getId()));
		// The deleted category must be gone from the full list while the other one remains.
		assertTrue(!categoryNames().contains(RUN + "-one"));
		assertTrue(categoryNames().contains(RUN + "-two"));
	}

	@Test
	public void customReportsRunCancelAndArchive() throws Exception {
		HttpServer api = ReportApiStandInServer.start(freePort());
		// The original endpoint is kept so the finally block can restore it for other tests in the
		// shared context.
		String endpoint = apiReportExportDao.getApiEndpoint();
		apiReportExportDao.setApiEndpoint("http://127.0.0.1:" + api.getAddress().getPort() + ReportApiStandInServer.PATH);
		try {
			DefaultReportCategory category = (DefaultReportCategory) reportingService.save(category("custom"));
			// The three queries differ only in their keys: "done" has code and limit, "refused"
			// lacks code, and "cancelled" lacks limit. The test expects the first to end with
			// status 1 and the second with status 2.
			DefaultCustomReport done = customReport("done", category, "{\"code\":\"connections\",\"limit\":\"5\"}");
			DefaultCustomReport refused = customReport("refused", category, "{\"limit\":\"5\"}");
			DefaultCustomReport cancelled = customReport("cancelled", category, "{\"code\":\"connections\"}");

			String doneId = reportingService.runCustomReport(done);
			String refusedId = reportingService.runCustomReport(refused);
			String cancelledId = reportingService.runCustomReport(cancelled);
			// Each run's status carries the id of the archive entry that tracks it.
			int doneArchive = reportingService.getCustomReportStatus(doneId).getArchivedReport().getId();
			int refusedArchive = reportingService.getCustomReportStatus(refusedId).getArchivedReport().getId();
			int cancelledArchive = reportingService.getCustomReportStatus(cancelledId).getArchivedReport().getId();
			// Right after the run call the entry is at 4, one of the values awaitEnd keeps waiting
			// on.
			assertEquals(4, reportingService.getArchivedReport(doneArchive).getReportStatus());
			// Cancelling must succeed and set the archive entry to 6, before the sweep can pick
			// the report up.
			assertTrue(reportingService.cancelRunningReport(cancelledId));
			assertEquals(6, reportingService.getArchivedReport(cancelledArchive).getReportStatus());

			try {
				// customReport does not save a report without an API query; running it must fail
				// with error code 1001.
				reportingService.runCustomReport(customReport("empty", category, null));
				fail("a custom report without template or query was run");
			} catch (ServiceException expected) {
				assertEquals(1001, expected.getErrorCode());
			}

			// the service's sweep runs pending reports every 30 s
			ArchivedReport archived = awaitEnd(doneArchive);
			// awaitEnd returns whatever status it last read, so a timeout shows up here as 3 or 4
			// instead of 1.
			assertEquals(1, archived.getReportStatus());
			assertEquals(2, awaitEnd(refusedArchive).getReportStatus());
			// The cancelled entry stays at 6 after the sweep.
			assertEquals(6, reportingService.getArchivedReport(cancelledArchive).getReportStatus());

			List<Integer> archive = new ArrayList<Integer>();
			for (ArchivedReport a : reportingService.getArchivedReports(done).getArchivedReports()) {
				archive.add(a.getId());
			}
			assertTrue(archive.contains(doneArchive));
			DataHandler results = reportingService.getReportResults(reportingService.getArchivedReport(doneArchive));
			String csv = IOUtils.toString(results.getInputStream(), "UTF-8");
			assertTrue(csv, csv.startsWith("parameter,value") && csv.contains("code,\"connections\""));

			// the reports feed has an entry for the run
			String feed = FileUtils.readFileToString(new File("/opt/tnt/var/rss/reports.rss"), "UTF-8");
			// The entry is matched by the report's run-unique name.
			assertTrue(feed.contains("Title: " + RUN + "-done"));
		} finally {
			apiReportExportDao.setApiEndpoint(endpoint);
			api.stop(0);
		}
	}

	private ArchivedReport awaitEnd(int archivedReportId) throws Exception {
		// Polls once a second for up to 120 s while the status is 3 or 4; any other value ends the
		// wait at once.
		long until = System.currentTimeMillis() + 120000;
		ArchivedReport report = reportingService.getArchivedReport(archivedReportId);
		while ((report.getReportStatus() == 3 || report.getReportStatus() == 4) && System.currentTimeMillis() < until) {
			Thread.sleep(1000);
			report = reportingService.getArchivedReport(archivedReportId);
		}
		return report;
	}

	private DefaultCustomReport customReport(String name, ReportCategory category, String apiQuery) throws Exception {
		DefaultCustomReport report = new DefaultCustomReport();
		report.setName(RUN + "-" + name);
		report.setCategory(category);
		report.setApiQuery(apiQuery);
		report.setExportFormat(ExportFormat.CSV);
		// With a null query the report is returned unsaved, which lets the test show that running
		// it is refused.
		return apiQuery == null ? report : (DefaultCustomReport) reportingService.save(report);
	}

	private DefaultReportFilter filter(String name, String filter) {
		DefaultReportFilter f = new DefaultReportFilter();
		f.setName(RUN + "-" + name);
		f.setFilter(filter);
		return f;
	}

	private DefaultReportCategory category(String name) {
		DefaultReportCategory c = new DefaultReportCategory();
		c.setName(RUN + "-" + name);
		return c;
	}

	private List<String> names(Collection<? extends ReportFilter> filters) {
		List<String> names = new ArrayList<String>();
		for (ReportFilter f : filters) {
			names.add(f.getName());
		}
		return names;
	}

	private List<String> categoryNames() throws Exception {
		List<String> names = new ArrayList<String>();
		// Every category is listed, including those of earlier runs; callers look only for names
		// with this run's prefix.
		for (ReportCategory c : reportingService.getReportCategories(null).getReportCategorys()) {
			names.add(c.getName());
		}
		return names;
	}

	static int freePort() throws Exception {
		// Port 0 lets the operating system pick a free port; the socket is closed before returning
		// so the caller can bind that port.
		ServerSocket s = new ServerSocket(0);
		try {
			return s.getLocalPort();
		} finally {
			s.close();
		}
	}
}
