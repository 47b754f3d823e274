/*
 * Defines the changelog extension for Rome feed items, written by ChangelogModuleGenerator and
 * read back by ChangelogModuleParser into a ChangelogModuleImpl; a null property means its element
 * is omitted.
 */
package com.bellator.identity.common.reporting.rss;

import com.sun.syndication.feed.module.Module;

import java.util.Date;

public interface ChangelogModule extends Module {

	public static final String URI = "http://www.feeds.example/rss/changelog/1.0";
	public static final String DateFormat = "MM/dd/yyyy hh:mm:ss a, z y";
	
    public Date getDate();
    public void setDate(Date date);

    public String getEventType();
    public void setEventType(String eventType);

    public String getEventLevel();
    public void setEventLevel(String eventLevel);

    public String getUsername();
    public void setUsername(String username);

    public String getDetails();
    public void setDetails(String details);

}
