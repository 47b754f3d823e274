/*
 * Rebuilds an AlertModule from the alert-namespace children of a feed element, the inverse of
 * AlertModuleGenerator. Each known element is looked up by name, and its trimmed text is set on a
 * new AlertModuleImpl; dates use the same AlertModule.DateFormat pattern. The module is returned
 * only if at least one field was set, otherwise null.
 */
package com.bellator.identity.common.reporting.rss;

import com.sun.syndication.feed.module.Module;
import com.sun.syndication.io.ModuleParser;
import com.bellator.identity.common.data.AlertCategory;
import com.bellator.identity.common.data.AlertType;
import com.bellator.identity.common.reporting.rss.module.AlertModuleImpl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jdom.Element;
import org.jdom.Namespace;

public class AlertModuleParser implements ModuleParser {

    // lets create a format for the date services on a stand alone instance
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(AlertModule.DateFormat);

    public String getNamespaceUri() {
        return AlertModule.URI;
    }

    public Module parse(Element dcRoot) {
        boolean foundSomething = false;
        // No prefix is needed because JDOM matches namespaces by URI, so any prefix the feed
        // declares for AlertModule.URI works; getChild returns only the first match, so repeated
        // elements are ignored.
        final Namespace namespace = Namespace.getNamespace(AlertModule.URI);
        final AlertModule alertModule = new AlertModuleImpl();
        Element e = dcRoot.getChild("alertURL", namespace);
        if (e != null) {
            alertModule.setAlertURL(e.getTextTrim());
            foundSomething = true;
        }

        e = dcRoot.getChild("auditDurationEnd", namespace);
        if (e != null) {
            try {
				// A date that does not match the pattern is skipped and does not count toward
				// foundSomething.
				Date date = dateFormat.parse(e.getTextTrim());
				alertModule.setAuditDurationEnd(date);
				foundSomething = true;
           } catch (ParseException ex) {
           // don't use
            }
        }

        e = dcRoot.getChild("auditDurationStart", namespace);
        if (e != null) {
            try {
				Date date = dateFormat.parse(e.getTextTrim());
				alertModule.setAuditDurationStart(date);
				foundSomething = true;
           } catch (ParseException ex) {
           // don't use
            }
        }

        e = dcRoot.getChild("category", namespace);
        if (e != null) {
        	// Unlike a date parse failure, any exception thrown by valueOf here is not caught and
        	// leaves parse.
        	AlertCategory category = AlertCategory.valueOf(e.getTextTrim()); 
        	alertModule.setCategory(category);
        	foundSomething = true;
        }

        e = dcRoot.getChild("type", namespace);
        if (e != null) {
        	AlertType type = AlertType.valueOf(e.getTextTrim());
        	alertModule.setType(type);
            foundSomething = true;
        }

        e = dcRoot.getChild("stationGroup", namespace);
        if (e != null) {
            alertModule.setStationGroup(e.getTextTrim());
            foundSomething = true;
        }

        e = dcRoot.getChild("value", namespace);
        if (e != null) {
            // Long.parseLong throws NumberFormatException on non-numeric text, which also
            // propagates out of parse.
            alertModule.setValue(Long.parseLong(e.getTextTrim()));
            foundSomething = true;
        }
        

        if (foundSomething) {
            return alertModule;
        }
       
        return null;
    }
}
