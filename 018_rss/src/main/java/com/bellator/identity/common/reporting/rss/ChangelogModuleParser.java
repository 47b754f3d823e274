/*
 * Reads changelog-namespace children of a feed element back into a new ChangelogModuleImpl,
 * mirroring ChangelogModuleGenerator. Each element is optional. Trimmed text is copied as it is,
 * the date is parsed with ChangelogModule.DateFormat, and null is returned when nothing was set.
 */
package com.bellator.identity.common.reporting.rss;

import com.sun.syndication.feed.module.Module;
import com.sun.syndication.io.ModuleParser;
import com.bellator.identity.common.reporting.rss.module.ChangelogModuleImpl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jdom.Element;
import org.jdom.Namespace;

public class ChangelogModuleParser implements ModuleParser {

    // lets create a format for the date services on a stand alone instance
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(ChangelogModule.DateFormat);

    public String getNamespaceUri() {
        return ChangelogModule.URI;
    }

    public Module parse(Element dcRoot) {
        boolean foundSomething = false;
        // Matched by URI alone, so the prefix used in the feed does not matter; only the first
        // element of each name is read.
        final Namespace namespace = Namespace.getNamespace(ChangelogModule.URI);
        final ChangelogModule changelogModule = new ChangelogModuleImpl();
        Element e = dcRoot.getChild("details", namespace);
        if (e != null) {
            changelogModule.setDetails(e.getTextTrim());
            foundSomething = true;
        }

        e = dcRoot.getChild("date", namespace);
        if (e != null) {
            try {
				// On a ParseException the date stays unset and foundSomething is untouched, so a
				// module whose only element is a bad date yields null.
				Date date = dateFormat.parse(e.getTextTrim());
				changelogModule.setDate(date);
				foundSomething = true;
           } catch (ParseException ex) {
           // don't use
            }
        }

        e = dcRoot.getChild("eventLevel", namespace);
        if (e != null) {
        	changelogModule.setEventLevel(e.getTextTrim());
        	foundSomething = true;
        }

        e = dcRoot.getChild("eventType", namespace);
        if (e != null) {
        	changelogModule.setEventType(e.getTextTrim());
            foundSomething = true;
        }

        e = dcRoot.getChild("username", namespace);
        if (e != null) {
        	changelogModule.setUsername(e.getTextTrim());
            foundSomething = true;
        }
        

        // Returning null lets the library treat the entry as having no changelog module.
        if (foundSomething) {
            return changelogModule;
        }
       
        return null;
    }
}
