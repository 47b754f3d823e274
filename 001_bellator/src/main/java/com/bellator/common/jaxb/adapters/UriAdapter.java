/*
 * Converts URI values to and from XML text for JAXB, passing null through unchanged in both
 * directions.
 */
package com.bellator.common.jaxb.adapters;

import java.net.URI;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Maps a URI to its text in XML.
 */
public class UriAdapter extends XmlAdapter<String, URI> {

	@Override
	public URI unmarshal(String value) throws Exception {
		// Trimming first keeps surrounding whitespace in the XML from failing URI parsing.
		return value != null ? new URI(value.trim()) : null;
	}

	@Override
	public String marshal(URI value) throws Exception {
		return value != null ? value.toString() : null;
	}
}
