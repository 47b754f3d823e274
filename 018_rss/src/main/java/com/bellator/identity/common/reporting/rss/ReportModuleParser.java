/*
 * Rebuilds a ReportModule from the report-namespace children of a feed element, reversing
 * ReportModuleGenerator. Each element is optional and read by name, with its trimmed text set on a
 * new ReportModuleImpl; execution times are parsed with ReportModule.DateFormat. If nothing could
 * be set, parse returns null rather than an empty module.
 */
package com.bellator.identity.common.reporting.rss;

import com.sun.syndication.feed.module.Module;
import com.sun.syndication.io.ModuleParser;
import com.bellator.identity.common.reporting.rss.module.ReportModuleImpl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jdom.Element;
import org.jdom.Namespace;

public class ReportModuleParser implements ModuleParser {

    // lets create a format for the date services on a stand alone instance
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(ReportModule.DateFormat);

    public String getNamespaceUri() {
        return ReportModule.URI;
    }

    public Module parse(Element dcRoot) {
        boolean foundSomething = false;
        // The namespace has no prefix because JDOM compares namespaces by URI, so the feed's own
        // prefix is irrelevant; getChild picks only the first element with each name.
        final Namespace namespace = Namespace.getNamespace(ReportModule.URI);
        final ReportModule reportModule = new ReportModuleImpl();
        Element e = dcRoot.getChild("category", namespace);
        if (e != null) {
            reportModule.setCategory(e.getTextTrim());
            foundSomething = true;
        }

        e = dcRoot.getChild("executionEndTime", namespace);
        if (e != null) {
            try {
				// Text that does not match the pattern is ignored, leaving the time null and
				// foundSomething unchanged.
				Date date = dateFormat.parse(e.getTextTrim());
				reportModule.setExecutionEndTime(date);
				foundSomething = true;
           } catch (ParseException ex) {
           // don't use
            }
        }

        e = dcRoot.getChild("executionStartTime", namespace);
        if (e != null) {
            try {
				Date date = dateFormat.parse(e.getTextTrim());
				reportModule.setExecutionStartTime(date);
				foundSomething = true;
           } catch (ParseException ex) {
           // don't use
            }
        }

        e = dcRoot.getChild("filter", namespace);
        if (e != null) {
            reportModule.setFilter(e.getTextTrim());
            foundSomething = true;
        }

        e = dcRoot.getChild("reportURL", namespace);
        if (e != null) {
            reportModule.setReportURL(e.getTextTrim());
            foundSomething = true;
        }

        e = dcRoot.getChild("status", namespace);
        if (e != null) {
            reportModule.setStatus(e.getTextTrim());
            foundSomething = true;
        }

        e = dcRoot.getChild("title", namespace);
        if (e != null) {
            reportModule.setTitle(e.getTextTrim());
            foundSomething = true;
        }

        // So a feed element whose only report child is an unparseable time also gives null.
        if (foundSomething) {
            return reportModule;
        }
       
        return null;
    }
}
