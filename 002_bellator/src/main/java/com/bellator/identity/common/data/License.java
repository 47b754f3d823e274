/*
 * Carries the values of a licence as a plain serializable bean: nothing here reads a certificate
 * or checks a limit, so whoever fills it decides what each field holds. Several fields, among them
 * the contact details, the support end date and the activation code, can only be set here, never
 * read back. The set of products and the two per-product maps are stored as the caller passed
 * them, so those collections are shared between caller and licence.
 */
package com.bellator.identity.common.data;

import com.bellator.identity.common.security.IdentityLicenseOids;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * A licence as read from a signed licence or an activation certificate: who holds it, its limits
 * on gateways, drivers and users, which limits are enforced, its features, its validity and the
 * products it grants with their own expiry dates and machine limits. Its id is the activation
 * code.
 */
public class License implements Serializable {

	/**
	 * Version of the serialized form; changing the type of a field makes streams written before
	 * the change unreadable unless this value is handled with care.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The attribute of a licence request that carries the contact's phone number: the licence
	 * arc .14, which no licence certificate extension uses.
	 */
	public static final ASN1ObjectIdentifier TNT_LICENSE_CONTACT_PHONE_NUMBER_OID =
		new ASN1ObjectIdentifier(IdentityLicenseOids.TNT_LICENSE_BASE_OID_STRING + ".14");

	/**
	 * The id and the activation code are separate fields with separate setters; nothing here keeps
	 * them alike.
	 */
	private String id;
	private String organization;
	private String contactName;
	private String contactEmail;
	private String contactNumber;
	/**
	 * The three maximums are stored as given, with zero or negative values not refused here.
	 * Whether the driver or user limit binds is told by its Enforced flag, while the gateway limit
	 * has no such flag.
	 */
	private int maximumNumberOfGateways;
	private int maximumNumberOfDrivers;
	private int maximumNumberOfUsers;
	private boolean driverLimitEnforced;
	private boolean userLimitEnforced;
	private boolean customReportsAllowed;
	private boolean additionalDirectoriesAllowed;
	private boolean evaluation;
	private boolean resellable;
	private boolean apiOnly;
	private boolean concurrent;
	private boolean awsMarketplace;
	/**
	 * Each Date is kept by reference, so changing a Date after setting it changes the licence too.
	 */
	private Date startDate;
	private Date endDate;
	private Date supportEndDate;
	private String activationCode;
	/**
	 * The product set and the two maps are independent: nothing here makes the maps' keys match
	 * the set, and any of the three is null until set.
	 */
	private Set<LicensedProducts> licensedProducts;
	private Map<LicensedProducts, Date> productExpirationDates;
	private Map<LicensedProducts, Integer> productMachineLimits;

	public void setId(String id) {
		this.id = id;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public void setContactEmail(String contactEmail) {
		this.contactEmail = contactEmail;
	}

	public void setContactNumber(String contactNumber) {
		this.contactNumber = contactNumber;
	}

	public int getMaximumNumberOfGateways() {
		return maximumNumberOfGateways;
	}

	public void setMaximumNumberOfGateways(int maximumNumberOfGateways) {
		this.maximumNumberOfGateways = maximumNumberOfGateways;
	}

	public int getMaximumNumberOfDrivers() {
		return maximumNumberOfDrivers;
	}

	public void setMaximumNumberOfDrivers(int maximumNumberOfDrivers) {
		this.maximumNumberOfDrivers = maximumNumberOfDrivers;
	}

	public int getMaximumNumberOfUsers() {
		return maximumNumberOfUsers;
	}

	public void setMaximumNumberOfUsers(int maximumNumberOfUsers) {
		this.maximumNumberOfUsers = maximumNumberOfUsers;
	}

	public boolean isDriverLimitEnforced() {
		return driverLimitEnforced;
	}

	public void setDriverLimitEnforced(boolean driverLimitEnforced) {
		this.driverLimitEnforced = driverLimitEnforced;
	}

	public boolean isUserLimitEnforced() {
		return userLimitEnforced;
	}

	public void setUserLimitEnforced(boolean userLimitEnforced) {
		this.userLimitEnforced = userLimitEnforced;
	}

	public void setCustomReportsAllowed(boolean customReportsAllowed) {
		this.customReportsAllowed = customReportsAllowed;
	}

	public void setAdditionalDirectoriesAllowed(boolean additionalDirectoriesAllowed) {
		this.additionalDirectoriesAllowed = additionalDirectoriesAllowed;
	}

	public boolean isEvaluation() {
		return evaluation;
	}

	public void setEvaluation(boolean evaluation) {
		this.evaluation = evaluation;
	}

	public void setResellable(boolean resellable) {
		this.resellable = resellable;
	}

	public void setApiOnly(boolean apiOnly) {
		this.apiOnly = apiOnly;
	}

	public boolean isConcurrent() {
		return concurrent;
	}

	public void setConcurrent(boolean concurrent) {
		this.concurrent = concurrent;
	}

	public boolean isAwsMarketplace() {
		return awsMarketplace;
	}

	public void setAwsMarketplace(boolean awsMarketplace) {
		this.awsMarketplace = awsMarketplace;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public void setSupportEndDate(Date supportEndDate) {
		this.supportEndDate = supportEndDate;
	}

	public void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
	}

	/**
	 * Each of these getters returns the stored collection itself, so a change made through it
	 * changes the licence.
	 */
	public Set<LicensedProducts> getLicensedProducts() {
		return licensedProducts;
	}

	public void setLicensedProducts(Set<LicensedProducts> licensedProducts) {
		this.licensedProducts = licensedProducts;
	}

	public Map<LicensedProducts, Date> getProductExpirationDates() {
		return productExpirationDates;
	}

	public void setProductExpirationDates(Map<LicensedProducts, Date> productExpirationDates) {
		this.productExpirationDates = productExpirationDates;
	}

	public Map<LicensedProducts, Integer> getProductMachineLimits() {
		return productMachineLimits;
	}

	public void setProductMachineLimits(Map<LicensedProducts, Integer> productMachineLimits) {
		this.productMachineLimits = productMachineLimits;
	}
}
