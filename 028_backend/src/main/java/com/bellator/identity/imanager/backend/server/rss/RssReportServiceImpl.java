/*
 * Publishes each finished custom report as an RSS entry, built from the event's CustomReport
 * (name, category, filter) and ArchivedReport (status, timing, URLs). parseEvent returns the
 * description and the entry link together as a two-element array, while generateModule builds the
 * structured ReportModule. The module's download link is built from the portal and the results
 * file name rather than from the report URL. After each entry the whole feed file is rewritten,
 * and both the portal DAO and the system configuration DAO must be set before the first event.
 */
package com.bellator.identity.imanager.backend.server.rss;

import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.bellator.identity.common.data.ArchivedReport;
import com.bellator.identity.common.data.CustomReport;
import com.bellator.identity.common.data.CustomReportGeneratedEvent;
import com.bellator.identity.common.reporting.rss.ReportModule;
import com.bellator.identity.common.reporting.rss.module.ReportModuleImpl;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class RssReportServiceImpl extends AbstractRssService {

	private PortalDao portalDao;

	public RssReportServiceImpl(String link) {
		super(link, "/opt/tnt/var/rss/reports.rss",
				"Custom Report Notification Feed",
				"RSS Feed providing real time updates on completed custom reports");
	}

	@Override
	public void customReportGenerated(CustomReportGeneratedEvent event) {
		try {
			addEntry(event);
			outputXML();
		} catch (Exception e) {
			log.error("Error", e);
		}
	}

	public void addEntry(CustomReportGeneratedEvent event) {
		if (log.isDebugEnabled())
			log.debug("Adding entry to Report Feed");

		SyndEntry entry = new SyndEntryImpl();
		entry.setTitle("Report Completed");
		entry.setPublishedDate(new Date());

		SyndContent descr = new SyndContentImpl();

		String[] description = parseEvent(event);
		ReportModule reportModule = generateModule(event);

		descr.setType("text/plain");
		// Index 0 holds the text and index 1 holds the report URL or null; when it is null the
		// entry has no link.
		descr.setValue(description[0]);

		entry.setDescription(descr);
		entry.setLink(description[1]);

		entry.getModules().add(reportModule);

		addEntrytoFeed(entry);
	}

	public PortalDao getPortalDao() {
		return portalDao;
	}

	/**
	 * portalDao is read only in generateModule, and only when a results file name exists.
	 */
	public void setPortalDao(PortalDao portalDao) {
		this.portalDao = portalDao;
	}

	/**
	 * Builds the description and the link in one pass over the event; the result always has length
	 * 2.
	 */
	private String[] parseEvent(CustomReportGeneratedEvent event) {
		String description = "";
		String link;
		String[] result = new String[2];

		ArchivedReport archReport = event.getArchivedReport();
		CustomReport report = event.getCustomReport();

		// A report without a filter is shown with the filter "None", both here and in the module.
		String filterName = "None";

		if (report.getReportFilter() != null)
			filterName = report.getReportFilter().getName();

		int reportStatus = archReport.getReportStatus();
		String status = parseStatus(reportStatus);

		// The run time is the gap in milliseconds between creation and completion, which is then
		// split into days, hours, minutes and seconds.
		int timeToComplete = (int) (archReport.getCompletionTime().getTime() - archReport
				.getCreationTime().getTime());
		// E.g. 3,725,000 ms gives 3725 seconds, 62 minutes and 1 hour; after taking the remainders
		// the text is " 1 hours 2 minutes 5 seconds". Parts that are zero are skipped, so a run
		// under one second gives an empty run time and the line reads "Run Time: .".
		int secondDiff = timeToComplete / 1000;
		int minuteDiff = secondDiff / 60;
		int hourDiff = minuteDiff / 60;
		int dayDiff = hourDiff / 24;
		String runTime = "";

		dayDiff %= 360;
		if (dayDiff > 0)
			runTime += " " + String.valueOf(dayDiff) + " days";

		hourDiff %= 24;
		if (hourDiff > 0)
			runTime += " " + String.valueOf(hourDiff) + " hours";

		minuteDiff %= 60;
		if (minuteDiff > 0)
			runTime += " " + String.valueOf(minuteDiff) + " minutes";

		secondDiff %= 60;
		if (secondDiff > 0)
			runTime += " " + String.valueOf(secondDiff) + " seconds";

		// The date and the time are formatted separately, so the start line reads as a date, then
		// " at ", then the time, both in the configured time zone.
		SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yy");
		SimpleDateFormat timeFormatter = new SimpleDateFormat("h:mm:ss a, z y");
		formatter.setTimeZone(TimeZone.getTimeZone(this.systemConfigurationDao
				.getTimeZone()));
		timeFormatter.setTimeZone(TimeZone
				.getTimeZone(this.systemConfigurationDao.getTimeZone()));

		if (report.getName() != null)
			description += "Title: " + report.getName() + ".\n\n";
		if (report.getCategory() != null)
			description += "Category: " + report.getCategory().getName()
					+ ".\n";
		// The status line is always printed; the title, category and start time lines appear only
		// when their values are present.
		description += "Status: " + status + ".\n";
		if (archReport.getCreationTime() != null)
			description += "Start Time: "
					+ formatter.format(archReport.getCreationTime()) + " at "
					+ timeFormatter.format(archReport.getCreationTime())
					+ ".\n";
		description += "Run Time: " + runTime + ".\n" + "Filter: " + filterName
				+ ".\n";

		if (archReport.getReportUrl() != null)
			link = archReport.getReportUrl().toExternalForm();
		else
			link = null;

		result[0] = description;
		result[1] = link;
		return result;
	}

	private ReportModule generateModule(CustomReportGeneratedEvent event) {

		ArchivedReport archReport = event.getArchivedReport();
		CustomReport report = event.getCustomReport();
		ReportModule module = new ReportModuleImpl();

		String filterName = "None";
		if (report.getReportFilter() != null)
			filterName = report.getReportFilter().getName();

		// The module link stays null when there is no results file; otherwise it is a download
		// path on the portal's invite host that ends in the results file name.
		String link = null;
		if (archReport.getResultsFilename() != null)
			link = "https://" + portalDao.getPortal().getInviteUrl()
						+ "/vscenter/app/admin/im-reports-get.html/fileName/"
						+ archReport.getResultsFilename();

		int reportStatus = archReport.getReportStatus();
		String status = parseStatus(reportStatus);

		if (report.getCategory() != null)
			module.setCategory(report.getCategory().getName());
		module.setExecutionEndTime(archReport.getCompletionTime());
		module.setExecutionStartTime(archReport.getCreationTime());
		module.setFilter(filterName);
		module.setReportURL(link);
		module.setStatus(status);
		module.setTitle(report.getName());

		return module;
	}

	/**
	 * Codes 1 to 5 map to names, e.g. 2 gives "Failed"; any other value gives "Undefined".
	 */
	private String parseStatus(int reportStatus) {

		switch (reportStatus) {
		case 1:
			return "Complete";
		case 2:
			return "Failed";
		case 3:
			return "Running";
		case 4:
			return "Pending";
		case 5:
			return "Empty";
		default:
			break;
		}
		return "Undefined";
	}
}
