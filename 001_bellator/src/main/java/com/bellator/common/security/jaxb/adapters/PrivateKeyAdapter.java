/*
 * Converts private keys to and from XML text through KeyUtil, for JAXB.
 */
package com.bellator.common.security.jaxb.adapters;

import java.security.PrivateKey;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import com.bellator.common.security.KeyUtil;

/**
 * Maps a private key to its PEM text in XML.
 */
public class PrivateKeyAdapter extends XmlAdapter<String, PrivateKey> {

	@Override
	public PrivateKey unmarshal(String value) throws Exception {
		// Blank text gives null; decoded text that is not a private key throws ClassCastException.
		return value != null && value.trim().length() > 0 ? (PrivateKey) KeyUtil.decodeKey(value) : null;
	}

	@Override
	public String marshal(PrivateKey value) throws Exception {
		return value != null ? KeyUtil.encodeKey(value) : null;
	}
}
