package com.bellator.identity.common.data;

import org.bouncycastle.asn1.x509.X509Name;

/**
 * What a licence request is made for: the subject name and a contact phone number.
 */
public interface LicenseRequestInfo {

	X509Name getSubject();

	String getContactPhoneNumber();
}
