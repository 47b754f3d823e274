/*
 * Serializes a ChangelogModule as changelog-prefixed child elements of a feed element for Rome.
 * getNamespaces hands the library the single namespace to declare. generate appends one element
 * per non-null property, formatting the date with ChangelogModule.DateFormat so
 * ChangelogModuleParser can read it back.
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

public class ChangelogModuleGenerator implements ModuleGenerator {

    private static final Namespace NAMESPACE = Namespace.getNamespace(
            "changelog", ChangelogModule.URI);
    /**
     * An unmodifiable one-entry set, built once in the static block.
     */
    private static final Set NAMESPACES;

    static {
        final Set<Namespace> namespaces = new HashSet<Namespace>();
        namespaces.add(NAMESPACE);
        NAMESPACES = Collections.unmodifiableSet(namespaces);
    }

    // lets create a format for the date services on a stand alone instance
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(ChangelogModule.DateFormat);

    public String getNamespaceUri() {
        return ChangelogModule.URI;
    }

    public Set getNamespaces() {
        return NAMESPACES;
    }

    /**
     * Assumes the library only passes modules registered under ChangelogModule.URI; any other type
     * fails the cast. Nothing is written for null fields, so an empty module adds no elements.
     */
    public void generate(Module module, Element element) {
        final ChangelogModule changelogModule = (ChangelogModule)module;
        
        if (changelogModule.getDetails() != null) {
            final Element changelogElement = new Element("details", NAMESPACE);
            changelogElement.setText(changelogModule.getDetails());
            element.addContent(changelogElement);
        }
        
        if (changelogModule.getDate() != null) {
            final Element changelogElement = new Element("date", NAMESPACE);
            // Formatted in the JVM default locale and time zone; the parser reads the zone name
            // back from the text.
            changelogElement.setText(dateFormat.format(changelogModule.getDate()));
            element.addContent(changelogElement);
        }

        if (changelogModule.getEventLevel() != null) {
            final Element changelogElement = new Element("eventLevel", NAMESPACE);
            // Strings are written as they are, but the parser trims them, so leading or trailing
            // whitespace does not survive a round trip.
            changelogElement.setText(changelogModule.getEventLevel());
            element.addContent(changelogElement);
        }

        if (changelogModule.getEventType() != null) {
            final Element changelogElement = new Element("eventType", NAMESPACE);
            changelogElement.setText(changelogModule.getEventType());
            element.addContent(changelogElement);
        }
        
        if (changelogModule.getUsername() != null) {
            final Element changelogElement = new Element("username", NAMESPACE);
            changelogElement.setText(changelogModule.getUsername());
            element.addContent(changelogElement);
        }

    }

}
