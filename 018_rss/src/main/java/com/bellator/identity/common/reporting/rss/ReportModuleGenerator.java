/*
 * Serializes a ReportModule into report-namespace child elements of a feed element for Rome.
 * getNamespaces gives the library the static one-entry namespace set to declare. generate adds one
 * element per non-null property, formatting the two execution times with ReportModule.DateFormat.
 * ReportModuleParser reads the same element names, so renaming one here requires the same change
 * there.
 */
package com.bellator.identity.common.reporting.rss;

import com.sun.syndication.feed.module.Module;
import com.sun.syndication.io.ModuleGenerator;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jdom.Element;
import org.jdom.Namespace;

public class ReportModuleGenerator implements ModuleGenerator {

    private static final Namespace NAMESPACE = Namespace.getNamespace(
            "report", ReportModule.URI);
    /**
     * Built once in the static block and wrapped unmodifiable, so every generator instance shares
     * the same set.
     */
    private static final Set NAMESPACES;

    static {
        final Set<Namespace> namespaces = new HashSet<Namespace>();
        namespaces.add(NAMESPACE);
        NAMESPACES = Collections.unmodifiableSet(namespaces);
    }

    // lets create a format for the date services on a stand alone instance
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(ReportModule.DateFormat);

    public String getNamespaceUri() {
        return ReportModule.URI;
    }

    public Set getNamespaces() {
        return NAMESPACES;
    }

    /**
     * The library is expected to pass only modules under ReportModule.URI; any other type fails
     * the cast. Elements come out in this fixed order, but the parser looks each one up by name
     * and does not rely on it.
     */
    public void generate(Module module, Element element) {
        final ReportModule reportModule = (ReportModule)module;
        
        if (reportModule.getCategory() != null) {
            final Element reportElement = new Element("category", NAMESPACE);
            reportElement.setText(reportModule.getCategory());
            element.addContent(reportElement);
        }
        
        if (reportModule.getExecutionEndTime() != null) {
            final Element reportElement = new Element("executionEndTime", NAMESPACE);
            // Formatted with the default locale and time zone of the JVM; the text holds the year
            // twice, once in the date and once after the zone.
            reportElement.setText(dateFormat.format(reportModule.getExecutionEndTime()));
            element.addContent(reportElement);
        }

        if (reportModule.getExecutionStartTime() != null) {
            final Element reportElement = new Element("executionStartTime", NAMESPACE);
            reportElement.setText(dateFormat.format(reportModule.getExecutionStartTime()));
            element.addContent(reportElement);
        }

        if (reportModule.getFilter() != null) {
            final Element reportElement = new Element("filter", NAMESPACE);
            reportElement.setText(reportModule.getFilter());
            element.addContent(reportElement);
        }

        if (reportModule.getReportURL() != null) {
            final Element reportElement = new Element("reportURL", NAMESPACE);
            reportElement.setText(reportModule.getReportURL());
            element.addContent(reportElement);
        }

        if (reportModule.getStatus() != null) {
            final Element reportElement = new Element("status", NAMESPACE);
            reportElement.setText(reportModule.getStatus());
            element.addContent(reportElement);
        }

        if (reportModule.getTitle() != null) {
            final Element reportElement = new Element("title", NAMESPACE);
            reportElement.setText(reportModule.getTitle());
            element.addContent(reportElement);
        }
    }
}
