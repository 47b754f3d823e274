/*
 * Defines the alert extension for Rome feed items: AlertModuleGenerator writes each non-null
 * property below as a namespaced element, and AlertModuleParser reads them back into an
 * AlertModuleImpl.
 */
package com.bellator.identity.common.reporting.rss;

import com.sun.syndication.feed.module.Module;
import com.bellator.identity.common.data.AlertCategory;
import com.bellator.identity.common.data.AlertType;

import java.util.Date;

public interface AlertModule extends Module {

	public static final String URI = "http://www.feeds.example/rss/alerts/1.0";
	/**
	 * Shared by the generator and the parser; dates written with another pattern fail to parse and
	 * are silently dropped.
	 */
	public static final String DateFormat = "MM/dd/yyyy hh:mm:ss a, z y";

    public String getStationGroup();
    public void setStationGroup(String stationGroup);

    public Date getAuditDurationStart();
    public void setAuditDurationStart(Date auditDurationStart);

    public Date getAuditDurationEnd();
    public void setAuditDurationEnd(Date auditDurationEnd);
    
    public Long getValue();
    public void setValue(Long value);

    public AlertCategory getCategory();
    public void setCategory(AlertCategory category);

	public AlertType getType();
    public void setType(AlertType type);

    public String getAlertURL();
    public void setAlertURL(String alertURL);
    
}
