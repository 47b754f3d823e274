/*
 * Converts URL values to and from XML text for JAXB, passing null through unchanged in both
 * directions.
 */
package com.bellator.common.jaxb.adapters;

import java.net.URL;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Maps a URL to its text in XML.
 */
public class UrlAdapter extends XmlAdapter<String, URL> {

	@Override
	public URL unmarshal(String value) throws Exception {
		// Surrounding whitespace from the XML is trimmed before parsing.
		return value != null ? new URL(value.trim()) : null;
	}

	@Override
	public String marshal(URL value) throws Exception {
		return value != null ? value.toExternalForm() : null;
	}
}
