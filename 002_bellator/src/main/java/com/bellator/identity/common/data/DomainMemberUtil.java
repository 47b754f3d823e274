package com.bellator.identity.common.data;

import com.bellator.common.util.StringUtil;

import org.bouncycastle.asn1.x509.X509Name;

/**
 * A Utility class for dealing with domain member related information.
 */
public class DomainMemberUtil {
	
	/**
	 * Undefined input gives null. A DN the X509Name constructor cannot parse makes it throw.
	 */
	public static final String normalizeDn(String groupDN){
		if(!StringUtil.defined(groupDN))
				return null;
		// Bring the DN into the X509Name string format
		X509Name dn = new X509Name(groupDN);
		return dn.toString();
	}   


	
}
