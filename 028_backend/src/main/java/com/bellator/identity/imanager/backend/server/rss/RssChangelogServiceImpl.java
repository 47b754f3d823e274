/*
 * Publishes change-log records as RSS entries. Setting the LogRecordDao subscribes this service to
 * new records, and each record becomes an entry with a plain-text summary and a ChangelogModule,
 * after which the feed file is rewritten. The numeric type and level codes of a record are turned
 * into names by parseType and parseLevel, which both the text and the module use, so they show the
 * same labels.
 */
package com.bellator.identity.imanager.backend.server.rss;

import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.bellator.identity.common.data.LogRecord;
import com.bellator.identity.common.data.LogRecordGeneratedEvent;
import com.bellator.identity.common.reporting.rss.ChangelogModule;
import com.bellator.identity.common.reporting.rss.module.ChangelogModuleImpl;
import com.bellator.identity.imanager.backend.dao.data.LogRecordDao;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class RssChangelogServiceImpl extends AbstractRssService {

	private LogRecordDao logRecordDao;

	public RssChangelogServiceImpl(String link) {
		super(link, "/opt/tnt/var/rss/changelog.rss",
				"IManager Change Log Notification Feed",
				"RSS Feed providing real time updates on the IManager change log");
	}

	public LogRecordDao getLogRecordDao() {
		return logRecordDao;
	}

	/**
	 * Setting the DAO also registers this service as its listener, so no record reaches the feed
	 * until this setter has run.
	 */
	public void setLogRecordDao(LogRecordDao logRecordDao) {
		this.logRecordDao = logRecordDao;
		this.logRecordDao.addLogRecordGeneratedListener(this);
	}

	@Override
	public void logRecordGenerated(LogRecordGeneratedEvent event) {
		try {
			addEntry(event);
			outputXML();
		} catch (Exception e) {
			log.error("Error", e);
		}
	}

	/**
	 * Unlike alert entries, these entries carry no link; the title is fixed, and the record
	 * details go into the description and the module.
	 */
	public void addEntry(LogRecordGeneratedEvent event) {
		if (log.isDebugEnabled())
			log.debug("Adding entry to Change Log Feed");

		SyndEntry entry = new SyndEntryImpl();
		entry.setTitle("New Change Log Entry");
		entry.setPublishedDate(new Date());

		SyndContent descr = new SyndContentImpl();

		String description = parseEvent(event);
		ChangelogModule changelogModule = generateModule(event);

		descr.setType("text/plain");
		descr.setValue(description);

		entry.setDescription(descr);

		entry.getModules().add(changelogModule);

		addEntrytoFeed(entry);
	}

	/**
	 * For a record with a user, the text starts with "Username: ..." and a blank line, followed by
	 * EventType, EventLevel, Date and Details lines, each ending in ".\n".
	 */
	private String parseEvent(LogRecordGeneratedEvent event) {
		LogRecord record = event.getLogRecord();
		String description = "";

		String eventType = parseType(record.getType());
		String eventLevel = parseLevel(record.getLevel());
		
		SimpleDateFormat formatter = new SimpleDateFormat("MMM dd h:mm:ss a, z y");
		// Dates are shown in the system's configured time zone, so systemConfigurationDao must be
		// set before the first record arrives.
		formatter.setTimeZone(TimeZone.getTimeZone(this.systemConfigurationDao.getTimeZone()));

		if (record.getUser() != null)
			description += "Username: " + record.getUser().getName() + ".\n\n";
		description += "EventType: " + eventType + ".\n"
				+ "EventLevel: " + eventLevel + ".\n" 
				+ "Date: " + formatter.format(record.getTime()) + ".\n"
				+ "Details: " + record.getMessage() + ".\n";

		return description;
	}

	private ChangelogModule generateModule(LogRecordGeneratedEvent event) {
		LogRecord record = event.getLogRecord();
		ChangelogModule module = new ChangelogModuleImpl();
		module.setDetails(record.getMessage());
		module.setDate(record.getTime());
		module.setEventLevel(parseLevel(record.getLevel()));
		module.setEventType(parseType(record.getType()));
		// The username stays null when the record has no user, matching the text, which then
		// leaves out the Username line.
		if (record.getUser() != null)
			module.setUsername(record.getUser().getName());
		else
			module.setUsername(null);
		return module;
	}

	/**
	 * Codes 0 to 4 map to names; any other value, including a negative one, gives "Unknown".
	 */
	private String parseType(int intType) {
		switch (intType) {
		case 0:
			return "System";
		case 1:
			return "User";
		case 2:
			return "Policy";
		case 3:
			return "Login";
		case 4:
			return "IDriver";
		default:
			break;
		}
		return "Unknown";
	}

	/**
	 * Only 0, 1 and 3 have names; e.g. level 1 gives "Warn", while 2 or any other value gives
	 * "Unknown".
	 */
	private String parseLevel(int intLevel) {
		switch (intLevel) {
		case 0:
			return "Fatal";
		case 1:
			return "Warn";
		case 3:
			return "Info";
		default:
			break;
		}
		return "Unknown";
	}
}
