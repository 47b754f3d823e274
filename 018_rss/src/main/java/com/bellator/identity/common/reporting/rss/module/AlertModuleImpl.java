/*
 * Holds the alert data that a ROME feed carries as an extension module under AlertModule.URI:
 * station group, audit window start and end, category, type, a numeric value and an alert link.
 * Every field is set and read through plain accessors with no checks, so any of them may be null.
 * copyFrom fills this object from any AlertModule by reading its getters one by one, and clone
 * builds a new instance and copies into it the same way.
 */
package com.bellator.identity.common.reporting.rss.module;

import com.sun.syndication.feed.module.ModuleImpl;
import com.bellator.identity.common.data.AlertCategory;
import com.bellator.identity.common.data.AlertType;
import com.bellator.identity.common.reporting.rss.AlertModule;

import java.util.Date;

public class AlertModuleImpl extends ModuleImpl implements AlertModule {
    private String stationGroup;

    private Date auditDurationStart;

    private Date auditDurationEnd;

    private AlertCategory category;

    private AlertType type;

    private Long value;

    private String alertURL;

    public AlertModuleImpl() {
        // Hands the interface and its namespace URI to ModuleImpl, which ties this module to
        // AlertModule.URI when a feed looks its modules up.
        super(AlertModule.class, AlertModule.URI);
    }

    public String getAlertURL() {
        return this.alertURL;
    }

    public Date getAuditDurationEnd() {
        return this.auditDurationEnd;
    }

    public Date getAuditDurationStart() {
        return this.auditDurationStart;
    }

    public String getStationGroup() {
        return this.stationGroup;
    }

    public void setAlertURL(final String alertURL) {
        this.alertURL = alertURL;
    }

    public void setAuditDurationEnd(final Date auditDurationEnd) {
        this.auditDurationEnd = auditDurationEnd;
    }

    public void setAuditDurationStart(final Date auditDurationStart) {
        this.auditDurationStart = auditDurationStart;
    }

    public void setStationGroup(final String stationGroup) {
        this.stationGroup = stationGroup;
    }

    public void copyFrom(final Object obj) {
        // An argument that is not an AlertModule throws ClassCastException here, before any field
        // changes; a null argument passes the cast and then throws NullPointerException at the
        // first getter.
        final AlertModule m = (AlertModule)obj;
        setStationGroup(m.getStationGroup());
        // The setters store whatever Date reference the getter returns, without making a copy.
        setAuditDurationStart(m.getAuditDurationStart());
        setAuditDurationEnd(m.getAuditDurationEnd());
        setCategory(m.getCategory());
        setType(m.getType());
        setValue(m.getValue());
        setAlertURL(m.getAlertURL());
    }

    /**
     * Names the interface whose properties copyFrom transfers, so ROME can match modules of the
     * same kind.
     */
    public Class getInterface() {
        return AlertModule.class;
    }

    public AlertCategory getCategory() {
        return this.category;
    }

    public void setCategory(final AlertCategory category) {
        this.category = category;
    }

    public AlertType getType() {
        return this.type;
    }

    public void setType(final AlertType type) {
        this.type = type;
    }

    public Long getValue() {
        return this.value;
    }

    public void setValue(final Long value) {
        this.value = value;
    }

    @Override
    public Object clone() {
        // Builds the copy through copyFrom rather than ModuleImpl's own cloning, so the clone
        // holds the same Date, Long and enum references as this object.
        final AlertModuleImpl am = new AlertModuleImpl();
        am.copyFrom(this);
        return am;
    }
}
