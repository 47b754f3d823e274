/*
 * A mutable holder for the subject fields, device description strings, target sid and parsed
 * PKCS#10 request gathered for signing. It has no logic beyond plain field access, except that
 * setFQDN and setOriginalFQDN lowercase their input and toString joins a subset of the fields into
 * one line. Setters can be called in any order, and any field never set stays null.
 */
package com.bellator.identity.common.data;

import java.util.Map;

import org.bouncycastle.jce.PKCS10CertificationRequest;

/**
 * Models all of the information that is given to the sign command or that can
 * be extracted from a certificate request format file.
 */
public final class CertificateRequest {
	/**
	 * The setter keeps the caller's map by reference, so later changes the caller makes to that
	 * map show through getUserFields.
	 */
	private Map<String, String> userFields;
	public Map<String, String> getUserFields() {
		return userFields;
	}

	public void setUserFields(Map<String, String> userFields) {
		this.userFields = userFields;
	}

	/**
	 * Stored as the parsed Bouncy Castle object. toString does not print it, so log output never
	 * includes the request itself.
	 */
	private PKCS10CertificationRequest decodedRequest;

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	/**
	 * Only fqdn and originalFqdn are changed on the way in (lowercased). The other strings are
	 * kept exactly as given, and os is not printed by toString.
	 */
	private String commonName, country, email, fqdn,originalFqdn,
			locale, org, orgUnit, state,os;

	public String getFQDN() {
		return fqdn;
	}

	public String getOriginalFQDN() {
		return originalFqdn;
	}
	
	private String networkDeviceInfo;

	private String nonDockableDeviceInfo;

	private String nonUniqueDeviceInfo;

	private String vmInfo;




	private String diskDriveInfo;

	/**
	 * The id of the SubscriptionIdentity to which this certificate request is
	 * targeted.
	 */
	private int sid = -1;

	public String getCommonName() {
		return commonName;
	}

	public String getContactEmail() {
		return email;
	}

	public String getCountry() {
		return country;
	}

	public PKCS10CertificationRequest getDecodedRequest() {
		return decodedRequest;
	}

	public String getDiskDriveInformation() {
		return diskDriveInfo;
	}

	public String getLocale() {
		return locale;
	}

	public String getNetworkDeviceInformation() {
		return networkDeviceInfo;
	}

	public String getOrganization() {
		return org;
	}

	public String getOrganizationalUnit() {
		return orgUnit;
	}

	/**
	 * Returns -1 until setSid is called, because the field starts at -1 rather than the int
	 * default of 0.
	 */
	public int getSid() {
		return sid;
	}

	public String getState() {
		return state;
	}

	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}

	public void setContactEmail(String email) {
		this.email = email;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setDecodedRequest(PKCS10CertificationRequest decodedRequest) {
		this.decodedRequest = decodedRequest;
	}

	public void setDiskDriveInformation(String diskDriveInfo) {
		this.diskDriveInfo = diskDriveInfo;
	}

	/**
	 * A null argument stays null, and anything else is lowercased with the default locale, so
	 * "Web01.Corp" is stored as "web01.corp".
	 */
	public void setFQDN(String fqdn) {
		this.fqdn = (fqdn!=null)?fqdn.toLowerCase():null;
	} 

	/**
	 * Lowercased the same way as setFQDN, so the two stored names never differ only by letter
	 * case.
	 */
	public void setOriginalFQDN(String fqdn) {
		this.originalFqdn = (fqdn!=null)?fqdn.toLowerCase():null;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public void setNetworkDeviceInformation(String networkDeviceInfo) {
		this.networkDeviceInfo = networkDeviceInfo;
	}

	public void setOrganization(String org) {
		this.org = org;
	}

	public void setOrganizationalUnit(String orgUnit) {
		this.orgUnit = orgUnit;
	}

	public void setSid(int sid) {
		this.sid = sid;
	}

	public void setState(String state) {
		this.state = state;
	}

	/**
	 * Returns a string representation of the CertificateRequest object.
	 *
	 * @return a string representation of the CertificateRequest object.
	 */
	@Override
	public String toString() {
		// Each field follows a short label such as C=, ST= or CN=. An unset field appears as the
		// text "null" because StringBuffer.append writes null that way. userFields, originalFqdn,
		// os, osId and the decoded request are left out.
		StringBuffer strbf = new StringBuffer("CertificateRequest: C=");
		strbf.append(this.getCountry());

		strbf.append(", ST=");
		strbf.append(this.getState());

		strbf.append(", L=");
		strbf.append(this.getLocale());

		strbf.append(", O=");
		strbf.append(this.getOrganization());

		strbf.append(", OU=");
		strbf.append(this.getOrganizationalUnit());

		strbf.append(", CN=");
		strbf.append(this.getCommonName());

		strbf.append(", FQDN=");
		strbf.append(this.getFQDN());

		strbf.append(", E=");
		strbf.append(this.getContactEmail());

		// When no sid was set, this prints "SID=-1".
		strbf.append(", SID=");
		strbf.append(this.getSid());

		strbf.append(", NETDEVICES=");
		strbf.append(this.getNetworkDeviceInformation());

		strbf.append(", DISKDRIVES=");
		strbf.append(this.getDiskDriveInformation());

		strbf.append(", NONDOCKABLE=");
		strbf.append(this.getNonDockableDeviceInfo());

		strbf.append(", NONUNIQUE=");
		strbf.append(this.getNonUniqueDeviceInfo());

		strbf.append(", VMINFO=");
		strbf.append(this.getVmInfo());
		return strbf.toString();
	}

	public String getNonDockableDeviceInfo() {
		return nonDockableDeviceInfo;
	}

	public void setNonDockableDeviceInfo(String nonDockableDeviceInfo) {
		this.nonDockableDeviceInfo = nonDockableDeviceInfo;
	}

	public String getNonUniqueDeviceInfo() {
		return nonUniqueDeviceInfo;
	}

	public void setNonUniqueDeviceInfo(String nonUniqueDeviceInfo) {
		this.nonUniqueDeviceInfo = nonUniqueDeviceInfo;
	}

	public String getVmInfo() {
		return vmInfo;
	}

	public void setVmInfo(String vmInfo) {
		this.vmInfo = vmInfo;
	}
	
	private String osId;
	
	public String getOsId() {
		return osId;
	}

	public void setOsId(String osId) {
		this.osId = osId;
	}
	
}
