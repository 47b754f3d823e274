package com.bellator.identity.common.security;

import com.bellator.common.security.TNTSecurityConstants;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

// **
// Security License OIDs.
// **
public class IdentityLicenseOids extends TNTSecurityConstants {
	/**
	 * Stored as a float, so version checks use float arithmetic: 1.0 is exact in binary, but a
	 * fractional version such as 1.1 is not, so an exact equality test against it can fail.
	 */
	public final static float MINIMUM_SUPPORTED_CERTIFICATE_VERSION = 1.0f;

	// **
	// Base OID for all License OIDs
	// **
	public final static String TNT_LICENSE_BASE_OID_STRING = "1.3.6.1.4.1.18956.13";

	// **
	// License Certificate Version OID String
	// **
	public final static String TNT_LICENSE_CERT_VERSION_OID_STRING = "1.3.6.1.4.1.18956.13.1";
	/**
	 * Each OID is kept as a dotted string and as a parsed identifier built from it, so callers can
	 * use whichever form they need. The identifier is built when the class is initialised, and
	 * Bouncy Castle rejects a malformed string with an exception at that point.
	 */
	public final static ASN1ObjectIdentifier TNT_LICENSE_CERT_VERSION_OID = new ASN1ObjectIdentifier(TNT_LICENSE_CERT_VERSION_OID_STRING);

	// **
	// License Key Set OID String
	// **
	public final static String TNT_LICENSE_KEY_SET_OID_STRING = "1.3.6.1.4.1.18956.13.2";
	/**
	 * The string repeats the base arc with ".2" appended rather than being concatenated from the
	 * base constant. Changing the base therefore does not move this OID or any of the others.
	 */
	public final static ASN1ObjectIdentifier TNT_LICENSE_KEY_SET_OID = new ASN1ObjectIdentifier(TNT_LICENSE_KEY_SET_OID_STRING);

	// **
	// License Realm ID OID String
	// **
	public final static String TNT_LICENSE_REALM_ID_OID_STRING = "1.3.6.1.4.1.18956.13.3";

	// **
	// License Feature Set OID String
	// **
	public final static String TNT_LICENSE_FEATURE_SET_OID_STRING = "1.3.6.1.4.1.18956.13.4";
	public final static ASN1ObjectIdentifier TNT_LICENSE_FEATURE_SET_OID = new ASN1ObjectIdentifier(TNT_LICENSE_FEATURE_SET_OID_STRING);

	// **
	// License Option Set OID String
	// **
	public final static String TNT_LICENSE_OPTION_SET_OID_STRING = "1.3.6.1.4.1.18956.13.5";
	/**
	 * The realm ID identifier below is built from a string declared further up. That string is a
	 * compile-time constant and is inlined, so the out-of-order declaration cannot yield a null
	 * during initialisation.
	 */
	public final static ASN1ObjectIdentifier TNT_LICENSE_OPTION_SET_OID = new ASN1ObjectIdentifier(TNT_LICENSE_OPTION_SET_OID_STRING);

	// **
	// License Realm ID OID
	// **
	public final static ASN1ObjectIdentifier TNT_LICENSE_REALM_ID_OID = new ASN1ObjectIdentifier(TNT_LICENSE_REALM_ID_OID_STRING);

	// **
	// License System ID OID String
	// **
	public final static String TNT_LICENSE_SYSTEM_ID_OID_STRING = "1.3.6.1.4.1.18956.13.6";
	public final static ASN1ObjectIdentifier TNT_LICENSE_SYSTEM_ID_OID = new ASN1ObjectIdentifier(TNT_LICENSE_SYSTEM_ID_OID_STRING);

	// **
	// Order ID OID String
	// **
	public final static String TNT_ORDER_ID_OID_STRING = "1.3.6.1.4.1.18956.13.7";
	/**
	 * The name lacks the LICENSE prefix but the OID sits under the same base arc, as its seventh
	 * component.
	 */
	public final static ASN1ObjectIdentifier TNT_ORDER_ID_OID = new ASN1ObjectIdentifier(TNT_ORDER_ID_OID_STRING);

	// **
	// FQDN OID String
	// **
	public final static String TNT_LICENSE_FQDN_OID_STRING = "1.3.6.1.4.1.18956.13.8";
	public final static ASN1ObjectIdentifier TNT_LICENSE_FQDN_OID = new ASN1ObjectIdentifier(TNT_LICENSE_FQDN_OID_STRING);

	// **
	// Hardware Info OID String
	// **
	public final static String TNT_LICENSE_HARDWARE_INFO_OID_STRING = "1.3.6.1.4.1.18956.13.9";
	public final static ASN1ObjectIdentifier TNT_LICENSE_HARDWARE_INFO_OID = new ASN1ObjectIdentifier(TNT_LICENSE_HARDWARE_INFO_OID_STRING);

	// **
	// Hardware Threshold OID String
	// **
	public final static String TNT_LICENSE_HARDWARE_THRESHOLD_OID_STRING = "1.3.6.1.4.1.18956.13.10";
	public final static ASN1ObjectIdentifier TNT_LICENSE_HARDWARE_THRESHOLD_OID = new ASN1ObjectIdentifier(TNT_LICENSE_HARDWARE_THRESHOLD_OID_STRING);

	// **
	// Health Parameter Set OID String
	// **
	public final static String TNT_LICENSE_HEALTH_PARAMETER_SET_OID_STRING = "1.3.6.1.4.1.18956.13.11";
	/**
	 * Arcs 9 to 12 run on consecutively from the earlier entries.
	 */
	public final static ASN1ObjectIdentifier TNT_LICENSE_HEALTH_PARAMETER_SET_OID = new ASN1ObjectIdentifier(TNT_LICENSE_HEALTH_PARAMETER_SET_OID_STRING);

	// **
	// VM Info OID String
	// **
	public final static String TNT_LICENSE_VM_INFO_OID_STRING = "1.3.6.1.4.1.18956.13.12"; 
	public final static ASN1ObjectIdentifier TNT_LICENSE_VM_INFO_OID = new ASN1ObjectIdentifier(TNT_LICENSE_VM_INFO_OID_STRING);

	// **
	// Registration Group Name OID String
	// **
	public final static String TNT_LICENSE_REGISTRATION_GROUP_NAME_OID_STRING = "1.3.6.1.4.1.18956.13.17";
	/**
	 * After 12 the numbering jumps to 17, so the last component of the next constant cannot be
	 * derived from the previous one. Check the existing values before choosing an arc for a new
	 * constant.
	 */
	public final static ASN1ObjectIdentifier TNT_LICENSE_REGISTRATION_GROUP_NAME_OID = new ASN1ObjectIdentifier(TNT_LICENSE_REGISTRATION_GROUP_NAME_OID_STRING);

	// **
	// Registration User Group Name OID String
	// **
	public final static String TNT_LICENSE_REGISTRATION_USER_GROUP_NAME_OID_STRING = "1.3.6.1.4.1.18956.13.18";
	public final static ASN1ObjectIdentifier TNT_LICENSE_REGISTRATION_USER_GROUP_NAME_OID = new ASN1ObjectIdentifier(TNT_LICENSE_REGISTRATION_USER_GROUP_NAME_OID_STRING);
	
	// **
	// Driver Parameters OID String
	// **
	public final static String TNT_LICENSE_DRIVER_PARAMETERS_OID_STRING = "1.3.6.1.4.1.18956.13.24"; 
	/**
	 * At arc 24 this is the highest component defined in this class. A new OID under the base must
	 * still use a number that no constant here or in the parent class already takes.
	 */
	public final static ASN1ObjectIdentifier TNT_LICENSE_DRIVER_PARAMETERS_OID = new ASN1ObjectIdentifier(TNT_LICENSE_DRIVER_PARAMETERS_OID_STRING);

}
