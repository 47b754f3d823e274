/*
 * Converts PKCS#10 certification requests to and from XML text through CertUtil, for JAXB.
 */
package com.bellator.common.security.jaxb.adapters;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.bouncycastle.jce.PKCS10CertificationRequest;

import com.bellator.common.security.CertUtil;

/**
 * Maps a PKCS#10 certification request to its PEM text in XML.
 */
public class PKCS10CertificationRequestAdapter extends XmlAdapter<String, PKCS10CertificationRequest> {

	@Override
	public PKCS10CertificationRequest unmarshal(String value) throws Exception {
		// Null, empty or whitespace-only text gives null rather than reaching the decoder.
		return value != null && value.trim().length() > 0 ? CertUtil.decodeCertificateRequest(value) : null;
	}

	@Override
	public String marshal(PKCS10CertificationRequest value) throws Exception {
		// A null request maps to null text.
		return value != null ? CertUtil.encodeCertificateRequest(value) : null;
	}
}
