/*
 * Serializes an AlertModule into namespaced child elements of a feed element for Rome. The static
 * namespace set tells the library which prefix to declare. generate appends one element per
 * non-null property, formatting the two audit dates with AlertModule.DateFormat so
 * AlertModuleParser can read them back. Null properties produce no element, so an all-null module
 * adds nothing.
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

public class AlertModuleGenerator implements ModuleGenerator {

    private static final Namespace NAMESPACE = Namespace.getNamespace(
            "alert", AlertModule.URI);
    /**
     * Holds only NAMESPACE and is wrapped unmodifiable, so callers of getNamespaces cannot change
     * it.
     */
    private static final Set NAMESPACES;

    static {
        final Set<Namespace> namespaces = new HashSet<Namespace>();
        namespaces.add(NAMESPACE);
        NAMESPACES = Collections.unmodifiableSet(namespaces);
    }

    // lets create a format for the date services on a stand alone instance
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(AlertModule.DateFormat);

    public String getNamespaceUri() {
        return AlertModule.URI;
    }

    public Set getNamespaces() {
        return NAMESPACES;
    }

    /**
     * Relies on the library passing only modules registered under AlertModule.URI; any other
     * module type fails the cast. Elements are appended in this fixed order, which the parser does
     * not depend on because it looks each one up by name.
     */
    public void generate(Module module, Element element) {
        final AlertModule alertModule = (AlertModule)module;
        
        if (alertModule.getAlertURL() != null) {
            final Element alertElement = new Element("alertURL", NAMESPACE);
            alertElement.setText(alertModule.getAlertURL());
            element.addContent(alertElement);
        }
        
        if (alertModule.getAuditDurationEnd() != null) {
            final Element alertElement = new Element("auditDurationEnd", NAMESPACE);
            // Uses the JVM default locale and time zone, so the zone name written is that of the
            // writing host.
            alertElement.setText(dateFormat.format(alertModule.getAuditDurationEnd()));
            element.addContent(alertElement);
        }

        if (alertModule.getAuditDurationStart() != null) {
            final Element alertElement = new Element("auditDurationStart", NAMESPACE);
            alertElement.setText(dateFormat.format(alertModule.getAuditDurationStart()));
            element.addContent(alertElement);
        }

        if (alertModule.getCategory() != null) {
            final Element alertElement = new Element("category", NAMESPACE);
            // Written via toString; AlertModuleParser restores it with AlertCategory.valueOf, so
            // the two must agree on the text.
            alertElement.setText(String.valueOf(alertModule.getCategory().toString()));
            element.addContent(alertElement);
        }

        if (alertModule.getType() != null) {
            final Element alertElement = new Element("type", NAMESPACE);
            alertElement.setText(String.valueOf(alertModule.getType().toString()));
            element.addContent(alertElement);
        }
        
        if (alertModule.getStationGroup() != null) {
            final Element alertElement = new Element("stationGroup", NAMESPACE);
            alertElement.setText(alertModule.getStationGroup());
            element.addContent(alertElement);
        }

        if (alertModule.getValue() != null) {
            final Element alertElement = new Element("value", NAMESPACE);
            alertElement.setText(alertModule.getValue().toString());
            element.addContent(alertElement);
        }

    }

}
