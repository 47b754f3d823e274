/*
 * Converts between InetAddress and XML text, reading null or blank text as no address.
 */
package com.bellator.common.net.jaxb.adapters;

import java.net.InetAddress;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Maps an InetAddress to its address text in XML.
 */
public class InetAddressAdapter extends XmlAdapter<String, InetAddress> {

	@Override
	public InetAddress unmarshal(String value) throws Exception {
		// Trimmed text goes to getByName, which also resolves host names and throws
		// UnknownHostException when lookup fails.
		return value != null && value.trim().length() > 0 ? InetAddress.getByName(value.trim()) : null;
	}

	@Override
	public String marshal(InetAddress value) throws Exception {
		// Writes numeric address text, so an address read from a host name comes back as digits.
		return value != null ? value.getHostAddress() : null;
	}
}
