/*
 * Keeps one RSS feed in memory, loaded from a feed file on disk when that file can be read, and
 * lets subclasses add entries to it, write the whole feed back to the file, and stream it to a
 * request. A subclass builds a SyndEntry from its event, passes it to addEntrytoFeed, then calls
 * outputXML, so the file always holds the full current feed rather than only the new entry. The
 * three event callbacks do nothing here; each subclass overrides only the one for its own kind of
 * event.
 */
package com.bellator.identity.imanager.backend.server.rss;

import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndFeedImpl;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.SyndFeedOutput;
import com.sun.syndication.io.WireFeedOutput;
import com.bellator.common.logging.LoggingObject;
import com.bellator.identity.common.backend.dao.SystemConfigurationDao;
import com.bellator.identity.common.data.AlertGeneratedEvent;
import com.bellator.identity.common.data.CustomReportGeneratedEvent;
import com.bellator.identity.common.data.LogRecordGeneratedEvent;
import com.bellator.identity.common.data.RssEventHandler;
import com.bellator.identity.imanager.backend.service.RssService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Date;

public abstract class AbstractRssService implements RssEventHandler, RssService {

	protected LoggingObject log = null;
	private String fileLocation;
	/**
	 * The single feed used by addEntrytoFeed, outputXML and respondToRequest; it lasts for the
	 * life of the service.
	 */
	private SyndFeed feed;
	/**
	 * Zero, the default, means there is no cap on the number of entries.
	 */
	private int maxEntries;

	/**
	 * Subclasses read the display time zone from it when they format dates, so it has to be set
	 * before the first event arrives.
	 */
	protected SystemConfigurationDao systemConfigurationDao;

	public AbstractRssService(String link, String fileLocation, String title,
			String description) {
		log = LoggingObject.createLog(getClass());
		this.fileLocation = fileLocation;
		// build a SyndFeedInput
		SyndFeedInput loader = new SyndFeedInput();
		// get a SyndFeed from the loader
		try {
			// An existing file keeps its entries and feed type, but its title, description and
			// link are replaced with the values passed in, so they follow the current
			// configuration.
			this.feed = loader.build(new File(fileLocation));
			this.feed.setTitle(title);
			this.feed.setDescription(description);
			this.feed.setLink(link);
		} catch (Exception e) {
			// no readable feed file, start a new feed
			this.feed = createFeed(title, description, link);
		}
	}

	protected void addEntrytoFeed(SyndEntry entry) {
		this.feed.getEntries().add(entry);
		// Entries are appended at the end, so index 0 is the oldest; with maxEntries 3, adding a
		// fourth entry makes the size 4, and removing the first entry brings it back to 3.
		if(this.maxEntries > 0){
			while(this.feed.getEntries().size() > this.maxEntries){
				this.feed.getEntries().remove(0);
			}
		}
		// The feed's published date marks the latest addition, not the latest file write.
		this.feed.setPublishedDate(new Date());
	}

	@Override
	public void alertGenerated(AlertGeneratedEvent event) {}

	@Override
	public void logRecordGenerated(LogRecordGeneratedEvent event) {}

	@Override
	public void customReportGenerated(CustomReportGeneratedEvent event) {}

	/**
	 * Used when the file is missing or cannot be parsed; the new feed is RSS 2.0 and starts with
	 * no entries.
	 */
	private SyndFeed createFeed(String title, String description, String link) {
		SyndFeed feed = new SyndFeedImpl();
		feed.setFeedType("rss_2.0");
		feed.setLink(link);
		feed.setTitle(title);
		feed.setDescription(description);
		feed.setPublishedDate(new Date());
		return feed;
	}

	/**
	 * Rewrites the file from scratch with the full feed, and holding the instance lock keeps two
	 * writes from mixing in the same file. Failures are only logged, so the in-memory feed stays
	 * ahead of the file until the next write succeeds.
	 */
	protected synchronized void outputXML() {
		Writer writer;
		try {
			writer = new FileWriter(this.fileLocation);
			SyndFeedOutput output = new SyndFeedOutput();
			output.output(feed, writer);
			writer.close();
		} catch (IOException e) {
			log.error("Unable to write Rss Feed File");
		} catch (FeedException e) {
			log.error("RSS Feed exception");
		}
	}

	@Override
	public void respondToRequest(PrintWriter responder){
		WireFeedOutput output = new WireFeedOutput();
		try {
			// Converts the in-memory feed to RSS 2.0 on each call, so a request can see entries
			// that have not yet been written to the file.
			output.output(this.feed.createWireFeed("rss_2.0"), responder);
		} catch (FeedException e) {
			log.error("Error with alert feed while responding to request");
		} catch (IOException e){
		}
	}

	public int getMaxEntries() {
		return maxEntries;
	}

	public void setMaxEntries(int maxEntries) {
		this.maxEntries = maxEntries;
	}

	public SystemConfigurationDao getSystemConfigurationDao() {
		return systemConfigurationDao;
	}

	public void setSystemConfigurationDao(SystemConfigurationDao systemConfigurationDao) {
		this.systemConfigurationDao = systemConfigurationDao;
	}
}
