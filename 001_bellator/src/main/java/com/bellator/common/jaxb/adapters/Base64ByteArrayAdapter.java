package com.bellator.common.jaxb.adapters;

import java.util.Base64;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Maps a byte array to its Base64 text in XML. Line breaks in the text are ignored on reading.
 */
public class Base64ByteArrayAdapter extends XmlAdapter<String, byte[]> {

	@Override
	public byte[] unmarshal(String value) throws Exception {
		return value != null ? Base64.getMimeDecoder().decode(value) : null;
	}

	@Override
	public String marshal(byte[] value) throws Exception {
		return value != null ? Base64.getEncoder().encodeToString(value) : null;
	}
}
