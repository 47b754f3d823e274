/*
 * Converts X.509 certificates to and from XML text through CertUtil, for JAXB.
 */
package com.bellator.common.security.jaxb.adapters;

import java.security.cert.X509Certificate;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import com.bellator.common.security.CertUtil;

/**
 * Maps an X.509 certificate to its PEM text in XML.
 */
public class X509CertificateAdapter extends XmlAdapter<String, X509Certificate> {

	@Override
	public X509Certificate unmarshal(String value) throws Exception {
		// Null or whitespace-only text gives null without calling the decoder.
		return value != null && value.trim().length() > 0 ? CertUtil.decodeCertificate(value) : null;
	}

	@Override
	public String marshal(X509Certificate value) throws Exception {
		return value != null ? CertUtil.encodeCertificate(value) : null;
	}
}
