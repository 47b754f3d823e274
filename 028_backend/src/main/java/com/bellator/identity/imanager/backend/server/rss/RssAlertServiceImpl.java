/*
 * Turns alert events into RSS entries on the feed kept by AbstractRssService and rewrites the feed
 * file after each one. Each entry carries a plain-text summary, a link to the alert's report, and
 * an AlertModule holding the same data in structured form.
 */
package com.bellator.identity.imanager.backend.server.rss;

import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.bellator.identity.common.data.AlertGeneratedEvent;
import com.bellator.identity.common.reporting.rss.AlertModule;
import com.bellator.identity.common.reporting.rss.module.AlertModuleImpl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class RssAlertServiceImpl extends AbstractRssService {

	public RssAlertServiceImpl(String link) {
		super(link, "/opt/tnt/var/rss/alerts.rss", "Stratusphere Alerts",
				"RSS Feed that provides real time updates on Stratusphere alerts");
	}

	@Override
	public void alertGenerated(AlertGeneratedEvent event) {
		try {
			addEntry(event);
			outputXML();
		} catch (Exception e) {
			log.error("Error", e);
		}
	}

	/**
	 * Locked on the instance, so concurrent alerts are added one at a time.
	 */
	public synchronized void addEntry(AlertGeneratedEvent event) {
		if (log.isDebugEnabled())
			log.debug("Adding entry to Alert Feed");

		SyndEntry entry = new SyndEntryImpl();
		// The title uses the enum constant name of the alert type, e.g. "Event Type:
		// AUTHORIZATION_FAILURES".
		entry.setTitle("Event Type: " + event.getAlert().getType().name());
		entry.setPublishedDate(new Date());

		SyndContent descr = new SyndContentImpl();

		String description = parseEvent(event);
		AlertModule alertModule = generateModule(event);
		
		descr.setType("text/plain");
		descr.setValue(description);

		entry.setDescription(descr);
		// The report URL is required here: if it is null this call throws, the entry never reaches
		// the feed, and alertGenerated logs the failure.
		entry.setLink(event.getAlert().getReportUrl().toExternalForm());

		entry.getModules().add(alertModule);

		addEntrytoFeed(entry);
	}

	/**
	 * Builds the text from the alert message, then an optional station group line, then a count
	 * line for three of the alert types.
	 */
	private String parseEvent(AlertGeneratedEvent event) {
		
		SimpleDateFormat formatter = new SimpleDateFormat("MMM dd h:mm:ss a, z y");
		formatter.setTimeZone(TimeZone.getTimeZone(this.systemConfigurationDao.getTimeZone()));

		String description = "";
		description += event.getAlert().getMessage() + ".\n";
		if(event.getTrustedNetwork() != null)
			description += "Station Group: " + event.getTrustedNetwork().getName() + ".\n\n";

		// E.g. AUTHORIZATION_FAILURES with alert value 5 appends "Number of unauthorized
		// connections: 5.\n"; every other type adds no count line.
		switch (event.getAlert().getType()) {
		case AUTHORIZATION_FAILURES:
			description += "Number of unauthorized connections: " + event.getAlertValue() + ".\n";
			break;
		case INCOMPLETE_CONNECTIONS:
			description += "Number of incomplete connections: " + event.getAlertValue() + ".\n";
			break;
		case SERVICE_LEVEL_FAILURES:
			description += "Number of service level failures: " + event.getAlertValue() + ".\n";
			break;
		default:
			break;
		}
		return description;
	}
	
	/**
	 * Copies the alert's URL, category, type, value and query start and end dates into the module,
	 * so feed readers can use them without parsing the text.
	 */
	private AlertModule generateModule(AlertGeneratedEvent event){
		AlertModule module = new AlertModuleImpl();
		module.setAlertURL(event.getAlert().getReportUrl().toExternalForm());
		module.setAuditDurationEnd(event.getQueryEndDate());
		module.setAuditDurationStart(event.getQueryStartDate());
		module.setValue(event.getAlertValue());
		module.setCategory(event.getAlert().getCategory());
		module.setType(event.getAlert().getType());
		return module;
	}
}
