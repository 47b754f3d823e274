/*
 * Checks that the RSS feeds on disk gain entries when a log record is saved and when an alert
 * event is raised. Each test writes through the context's beans and then reads the newest entry of
 * the matching feed file with lastEntry. It then fetches the module registered under its URI and
 * compares fields. RUN keeps the values written by this run apart from those of earlier runs in
 * the same feed files.
 */
package com.bellator.identity.imanager.backend.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.bellator.identity.common.data.AlertCategory;
import com.bellator.identity.common.data.AlertGeneratedEvent;
import com.bellator.identity.common.data.AlertType;
import com.bellator.identity.common.data.DefaultAlert;
import com.bellator.identity.common.data.DefaultLogRecord;
import com.bellator.identity.common.reporting.rss.AlertModule;
import com.bellator.identity.common.reporting.rss.ChangelogModule;
import com.bellator.identity.imanager.backend.dao.data.LogRecordDao;
import com.bellator.identity.imanager.backend.server.rss.RssAlertServiceImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.SyndFeedInput;

import java.io.File;
import java.net.URL;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The RSS feeds of the running context: a saved log record adds an entry to the change log feed,
 * an alert event one to the alerts feed, each read back with its module (found by its URI). The
 * reports feed is checked by ReportingServiceTest, where a custom report run adds its entry.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class ReportingRssFeedTest {

	/**
	 * Base-36 millisecond timestamp; for example 1,700,000,000,000 ms gives a short lowercase
	 * token appended to "rss".
	 */
	private static final String RUN = "rss" + Long.toString(System.currentTimeMillis(), 36);

	@Autowired
	private LogRecordDao logRecordDao;

	@Autowired
	private RssAlertServiceImpl rssAlertService;

	@Autowired
	private PlatformTransactionManager transactionManager;

	@Test
	public void logRecordAddsChangelogEntry() throws Exception {
		final DefaultLogRecord record = new DefaultLogRecord();
		record.setTime(new Date());
		record.setType(1);
		record.setLevel(3);
		record.setMessage(RUN + " changed");
		// TransactionTemplate commits when execute returns, so the save and whatever it triggers
		// are complete before the feed file is read.
		new TransactionTemplate(transactionManager).execute(new TransactionCallbackWithoutResult() {
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				logRecordDao.save(record);
			}
		});
		// getModule returns null when the entry carries no module with that URI, which the next
		// assertion reports.
		ChangelogModule module = (ChangelogModule) lastEntry("changelog").getModule(ChangelogModule.URI);
		assertNotNull("changelog module of the entry", module);
		assertEquals(RUN + " changed", module.getDetails());
		// The event type comes from the record's type set above; the test expects it rendered as
		// "User".
		assertEquals("User", module.getEventType());
	}

	@Test
	public void alertAddsAlertEntry() throws Exception {
		DefaultAlert alert = new DefaultAlert();
		alert.setDate(new Date());
		alert.setType(AlertType.INCOMPLETE_CONNECTIONS);
		alert.setCategory(AlertCategory.NETWORK);
		alert.setMessage(RUN + " incomplete connections");
		alert.setReportUrl(new URL("https://127.0.0.1/reports/" + RUN));
		// The event spans the last minute up to now; the trailing 7 is what the alert module must
		// report as its value.
		rssAlertService.alertGenerated(new AlertGeneratedEvent(this, new Date(System.currentTimeMillis() - 60000), new Date(), null, alert, 7));

		SyndEntry entry = lastEntry("alerts");
		// The entry's link is taken from the alert's report URL.
		assertEquals("https://127.0.0.1/reports/" + RUN, entry.getLink());
		AlertModule module = (AlertModule) entry.getModule(AlertModule.URI);
		assertNotNull("alert module of the entry", module);
		assertEquals(Long.valueOf(7), module.getValue());
		assertEquals(AlertType.INCOMPLETE_CONNECTIONS, module.getType());
	}

	/** The newest entry of the feed file /opt/tnt/var/rss/<name>.rss (the path the services fix). */
	private SyndEntry lastEntry(String name) throws Exception {
		// The file is parsed afresh on each call, so it reflects what the services wrote just
		// before.
		SyndFeed feed = new SyndFeedInput().build(new File("/opt/tnt/var/rss/" + name + ".rss"));
		List<?> entries = feed.getEntries();
		// The newest entry is taken as the last one in the list; an empty feed throws
		// IndexOutOfBoundsException here.
		return (SyndEntry) entries.get(entries.size() - 1);
	}
}
