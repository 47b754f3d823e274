package com.bellator.identity.common.reporting.rss.module;

import com.sun.syndication.feed.module.ModuleImpl;
import com.bellator.identity.common.reporting.rss.ChangelogModule;

import java.util.Date;

/**
 * Feed extension that carries the fields of a change log entry. It is registered under the
 * changelog namespace URI that its generator and parser use.
 */
public class ChangelogModuleImpl extends ModuleImpl implements ChangelogModule {

    private Date date;

    private String eventType;

    private String eventLevel;

    private String username;

    private String details;

    public ChangelogModuleImpl() {
        super(ChangelogModule.class, ChangelogModule.URI);
    }

    public Date getDate() {
        return this.date;
    }

    public void setDate(final Date date) {
        this.date = date;
    }

    public String getEventType() {
        return this.eventType;
    }

    public void setEventType(final String eventType) {
        this.eventType = eventType;
    }

    public String getEventLevel() {
        return this.eventLevel;
    }

    public void setEventLevel(final String eventLevel) {
        this.eventLevel = eventLevel;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public String getDetails() {
        return this.details;
    }

    public void setDetails(final String details) {
        this.details = details;
    }

    /**
     * Accepts only a ChangelogModule. All five fields are replaced, nulls included.
     */
    public void copyFrom(final Object obj) {
        final ChangelogModule m = (ChangelogModule)obj;
        setDate(m.getDate());
        setEventType(m.getEventType());
        setEventLevel(m.getEventLevel());
        setUsername(m.getUsername());
        setDetails(m.getDetails());
    }

    public Class getInterface() {
        return ChangelogModule.class;
    }
}
