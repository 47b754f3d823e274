/*
 * Builds and signs a product license from command-line options and prints it for an operator.
 * initArguments parses the options into the static fields, and it must run first because main,
 * loadCaKey and the XML steps all read those fields. main writes the license values as child
 * elements of a license XML document and adds two Base64 signatures made with the CA private key.
 * The first signature covers the bytes from generateSigningBytesV1, built from the base fields.
 * The second covers the per-product overrides from generateSigningBytesV2. main then prints a
 * readable summary and the whole XML document Base64-encoded.
 */
package com.bellator.identity.common.util;

import com.bellator.common.security.KeyUtil;
import com.bellator.common.security.SecurityUtil;
import com.bellator.common.util.FileUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.common.util.XMLUtil;
import com.bellator.identity.common.data.LicensedProducts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.LogFactoryImpl;
import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LicenseV2Util {
	
	/**
	 * Attribute names used on each product element inside productDetails; expiresAt is also the
	 * name of the license-wide expiry element, but that one is a separate element, not an
	 * attribute.
	 */
	public static final String LICENSED_PRODUCT_EXPIRATION_DATE_ATTRIBUTE_NAME = "expiresAt";
	
	public static final String LICENSED_PRODUCT_MAX_MACHINES_ATTRIBUTE_NAME = "maxMachines";
	
	public static final String LICENSED_PRODUCT_PRODUCT_ATTRIBUTE_NAME = "id";
	
	public static final String SIGNATURE_ELEMENT_NAME = "signature";
	
	public static final String SIGNATURE_V2_ELEMENT_NAME = "signatureV2";
	
	public static final String EXPIRATION_ELEMENT_NAME = "expiresAt";
	
	public static final String SUPPORT_EXPIRATION_ELEMENT_NAME = "supportExpiresAt";
	
	public static final String ACTIVATION_CODE_ELEMENT_NAME = "activationCode";
	
	public static final String LICENSED_PRODUCTS_ELEMENT_NAME = "licensedProducts";
	
	public static final String LICENSED_PRODUCT_ELEMENT_NAME = "product";
	
	public static final String LICENSED_PRODUCTS_OVERRIDES_ELEMENT_NAME = "productDetails";
	
	public static final String FEATURE_SET_ELEMENT_NAME = "featureSet";
	
	public static final String MAX_USERS_ELEMENT_NAME = "maxUsers";
	
	public static final String MAX_CID_KEYS_ELEMENT_NAME = "maxCidKeys";
	
	public static final String MAX_NETWORK_STATIONS_ELEMENT_NAME = "maxNetworkStations";
	
	public static final String CONTACT_NUMBER_ELEMENT_NAME = "contactNumber";
	
	public static final String CONTACT_EMAIL_ELEMENT_NAME = "contactEmail";
	
	public static final String CONTACT_NAME_ELEMENT_NAME = "contactName";
	
	public static final String ORGANIZATION_ELEMENT_NAME = "organization";
	
	public static final String LICENSE_ELEMENT_NAME = "license";
	
    /**
     * Passed to SecurityUtil.sign for both the signature and signatureV2 elements, so both
     * signatures use the same key and algorithm.
     */
    public static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
	
	/** stage 1 threshold element name */
	public static final String CONCURRENT_STAGE_1_THRESHOLD = "concurrent1Threshold";
	
	/** stage 2 threshold element name */
	public static final String CONCURRENT_STAGE_2_THRESHOLD = "concurrent2Threshold";

	/**
	 * Feature bits are ORed into the featureSet element in main; the values 1, 2, 4 up to 256 are
	 * distinct powers of two, so each flag owns exactly one bit.
	 */
	public static final int AWS_FEATURE_BIT_VALUE = 1 << 8;

	public static final int CONCURRENT_FEATURE_BIT_VALUE = 1 << 7;

	public static final int API_FEATURE_BIT_VALUE = 1 << 6;

	public static final int RESELLABLE_FEATURE_BIT_VALUE = 1 << 5;

	public static final int EVALUATION_FEATURE_BIT_VALUE = 1 << 4;

	public static final int ADDITIONAL_DIRECTORIES_ENABLED_FEATURE_BIT_VALUE = 1 << 3;

	public static final int CUSTOM_REPORTS_ENABLED_FEATURE_BIT_VALUE = 1 << 2;

	public static final int ENFORCE_USER_LIMIT_FEATURE_BIT_VALUE = 1 << 1;

	public static final int ENFORCE_DRIVER_LIMIT_FEATURE_BIT_VALUE = 1;
		
	/**
	 * Filled once in the static initializer; both the parser in initArguments and the help text in
	 * usage read it.
	 */
	private final static Options options = new Options();

	/**
	 * Used only for trace output of the V2 signing components.
	 */
	private final static Log LOG = LogFactoryImpl.getLog(LicenseV2Util.class);
		
	/**
	 *  # days license is valid
	 */
	private static int numDays;
	
	/**
	 *  # days license support is valid
	 */
	private static int numSupportDays = -1;
	
	/**
	 *  ca key file, required
	 */
	private static String caKeyFile = null;
	
	/**
	 *  ca key password, optional
	 */
	private static String caKeyPass = null;
	
	/**
	 *  archive directory, optional
	 */
	private static String archiveDir = null;
	
	private static String organization = null;
	
	private static String contactName = null;
	
	private static String contactNumber = null;
	
	private static String contactEmail = null;
	
	private static int maxNumGateways = 0;
	
	private static int maxNumDrivers = 0;
	
	private static int maxNumUsers = 0;
	
	private static boolean enforceDriverLimit = false;
	
	private static boolean enforceUserLimit = false;
	
	private static boolean customReportsEnabled = false;
	
	private static boolean additionalDirectoriesEnabled = false;
	
	private static boolean isEvaluation = false;
	
	/**
	 * Defaults to true, so the resellable bit is set unless is_resellable is given with a value
	 * other than true.
	 */
	private static boolean isResellable = true;
	
	private static boolean isApiOnly = false;
	
	private static boolean isConcurrent = false;
	
	private static boolean isAws = false;
	
	private static String activationCode = null;
	
	/**
	 * Products in command-line order; main uses it for the product bit vector, the override
	 * elements and the printed summary.
	 */
	private static LicensedProducts [] licensedProducts = null;
	
	/** 
	 * Stage 1 threshold (concurrent licenses only)
	 */
	private static Integer concStage1Threshold = null;
	
	/** 
	 * Stage 2 threshold (concurrent licenses only)
	 */
	private static Integer concStage2Threshold = null;
	
	/**
	 * Holds absolute expiry dates, each computed when its option entry is parsed, for only those
	 * products whose entry has a nonblank second field; the initial capacity is the number of
	 * products.
	 */
	private static Map<LicensedProducts, Date> productExpirationDates = new HashMap<LicensedProducts, Date>(LicensedProducts.values().length);
	
	/**
	 * Holds machine limits for only those products whose entry has a nonblank third field.
	 */
	private static Map<LicensedProducts, Integer> productMachineLimits = new HashMap<LicensedProducts, Integer>(LicensedProducts.values().length);
	
	static {
		// Each OptionBuilder chain ends in create with the option name, because the builder keeps
		// its settings in static state until create builds the option; options marked isRequired
		// make the parse fail when they are absent.
		options.addOption(OptionBuilder.withArgName("ca key file").hasArg().isRequired().withDescription("CA key file").create("ca_key_file"));
		options.addOption(OptionBuilder.withArgName("ca key password").hasArg().withDescription("CA key password").create("ca_key_pass"));
		options.addOption(OptionBuilder.withArgName("organization").hasArg().isRequired().withDescription("organization name").create("organization"));
		options.addOption(OptionBuilder.withArgName("contact name").hasArg().isRequired().withDescription("contact name").create("contact_name"));
		options.addOption(OptionBuilder.withArgName("contact email").hasArg().isRequired().withDescription("contact email").create("contact_email"));
		options.addOption(OptionBuilder.withArgName("contact number").hasArg().isRequired().withDescription("contact phone name").create("contact_number"));
		options.addOption(OptionBuilder.withArgName("max # gateways").hasArg().isRequired().withDescription("maximum number of gateways that can be added").create("max_num_gateways"));
		options.addOption(OptionBuilder.withArgName("max # drivers").hasArg().isRequired().withDescription("maximum number of drivers that can be added").create("max_num_drivers"));
		options.addOption(OptionBuilder.withArgName("max # users").hasArg().isRequired().withDescription("maximum number of users that can be added").create("max_num_users"));
		// The enforce and enabled options are required and take a value that parseBoolean reads,
		// so only "true" in any letter case turns a flag on.
		options.addOption(OptionBuilder.withArgName("enforce driver limit").hasArg().isRequired().withDescription("enfore the limit on the maximum number of drivers").create("enforce_driver_limit"));
		options.addOption(OptionBuilder.withArgName("enforce user limit").hasArg().isRequired().withDescription("enfore the limit on the maximum number of users").create("enforce_user_limit"));
		options.addOption(OptionBuilder.withArgName("licensed products").hasArg().isRequired().withDescription("products that are licensed (comma separated)").create("licensed_products"));
		options.addOption(OptionBuilder.withArgName("custom reports enabled").hasArg().isRequired().withDescription("are custom reports enabled?").create("custom_reports_enabled"));
		options.addOption(OptionBuilder.withArgName("additional directories enabled").hasArg().isRequired().withDescription("are additional directories enabled?").create("additional_directories_enabled"));
		options.addOption(OptionBuilder.withArgName("archive directory").hasArg().withDescription("archive directory").create("archive_dir"));
		options.addOption(OptionBuilder.withArgName("# days").isRequired().hasArg().withDescription("# days license is valid").create("num_days"));
		options.addOption(OptionBuilder.withArgName("# support days").hasArg().withDescription("# days support is valid").create("num_support_days"));
		options.addOption(OptionBuilder.withArgName("evaluation license").hasArg().withDescription("is this an eval license?").create("is_evaluation"));
		options.addOption(OptionBuilder.withArgName("resellable license").hasArg().withDescription("is this resellable license?").create("is_resellable"));
		options.addOption(OptionBuilder.withArgName("api-only license").hasArg().withDescription("is this api-only license?").create("is_apionly"));
		options.addOption(OptionBuilder.withArgName("concurrent license").hasArg().withDescription("is this a concurrent-user license?").create("is_concurrent"));
		options.addOption(OptionBuilder.withArgName("AWS marketplace license").hasArg().withDescription("is this a AWS marketplace license?").create("is_aws"));
		options.addOption(OptionBuilder.withArgName("hub activation code").hasArg().withDescription("hub activation code").create("activationcode"));
		options.addOption(OptionBuilder.withArgName("concurrent stage 1 threshold days").hasArg().withDescription("concurrent stage 1 threshold days").create("concurrent_1_threshold"));
		options.addOption(OptionBuilder.withArgName("concurrent stage 2 threshold days").hasArg().withDescription("concurrent stage 2 threshold days").create("concurrent_2_threshold"));
	}

	/**
	 * Print command line usage.
	 */
	private static void usage() {
		// Prints the option list under the command name licenseutil.
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("licenseutil", options);
	}

	/**
	 *
	 * @param args
	 * @return true if failed to init arguments (bad syntax, required missing, etc) and false otherwise
	 */
	private final static boolean initArguments(String[] args) throws Exception {
		// Fills the static fields from the parsed options. Only ParseException, such as an unknown
		// or missing required option, is caught here; a bad number or product name throws out of
		// main instead.
		CommandLineParser parser = new GnuParser();
		try {
			// Throws ParseException when a required option is missing or an option is not
			// recognized.
			CommandLine line = parser.parse(options, args);
			caKeyFile = line.getOptionValue("ca_key_file");
			// The trimmed values are the ones later written to the XML and to the signed bytes.
			organization = line.getOptionValue("organization").trim();
			contactName = line.getOptionValue("contact_name").trim();
			contactEmail = line.getOptionValue("contact_email").trim();
			contactNumber = line.getOptionValue("contact_number").trim();
			maxNumGateways = Integer.parseInt(line.getOptionValue("max_num_gateways"));
			maxNumDrivers = Integer.parseInt(line.getOptionValue("max_num_drivers"));
			maxNumUsers = Integer.parseInt(line.getOptionValue("max_num_users"));
			customReportsEnabled = Boolean.parseBoolean(line.getOptionValue("custom_reports_enabled"));
			additionalDirectoriesEnabled = Boolean.parseBoolean(line.getOptionValue("additional_directories_enabled"));
			// No hasOption guard is needed because parseBoolean of an absent value returns false,
			// which equals the default.
			isEvaluation = Boolean.parseBoolean(line.getOptionValue("is_evaluation"));
			
			// The guard keeps the default of true when the option is absent; parsing the absent
			// value directly would give false.
			if (line.hasOption("is_resellable")) {
				isResellable = Boolean.parseBoolean(line.getOptionValue("is_resellable"));
			}
			
			if (line.hasOption("is_apionly")) {
				isApiOnly = Boolean.parseBoolean(line.getOptionValue("is_apionly"));
			}
			
			if (line.hasOption("num_support_days")) {
				numSupportDays = Integer.parseInt(line.getOptionValue("num_support_days"));
			}
			
			enforceDriverLimit = Boolean.parseBoolean(line.getOptionValue("enforce_driver_limit"));
			enforceUserLimit = Boolean.parseBoolean(line.getOptionValue("enforce_user_limit"));
			// num_days is required, so after a successful parse this branch always runs.
			if (line.hasOption("num_days")) {
				numDays = Integer.parseInt(line.getOptionValue("num_days"));
			}
			
						
			// each entry: PRODUCT[:expirationDays[:maxMachines]]
			String licensedProductString = line.getOptionValue("licensed_products");
			// Entries are not trimmed, so a space after a comma stays part of the next product
			// name.
			String [] licensedProductsStrings = licensedProductString.split(",");
			licensedProducts = new LicensedProducts[licensedProductsStrings.length];
			String [] prodExpMachLimit = null;
			
			for (int i=0; i<licensedProductsStrings.length; i++) {
			    // Upper-casing makes product names case-insensitive for valueOf. String.split
			    // drops trailing empty parts: "name::" gives one part, while "name::5" gives three
			    // parts with an empty expiry, so only the machine limit of 5 is stored.
			    prodExpMachLimit = licensedProductsStrings[i].toUpperCase().split(":");
                licensedProducts[i] = LicensedProducts.valueOf(prodExpMachLimit[0]);
                if (prodExpMachLimit.length > 1) {
                    if (StringUtils.isNotBlank(prodExpMachLimit[1])) {
                        // Days become an absolute date in long arithmetic; for 30 days, 30 *
                        // 86,400,000 = 2,592,000,000 ms is added to the current time, which would
                        // overflow an int.
                        productExpirationDates.put(licensedProducts[i], new Date(System.currentTimeMillis() + (Long.parseLong(prodExpMachLimit[1]) * 24L * 60L * 60L * 1000L)));
                    }
                    // The third field is read only when present and nonblank, so "name:30" sets an
                    // expiry but no machine limit.
                    if ((prodExpMachLimit.length > 2) && (StringUtils.isNotBlank(prodExpMachLimit[2]))) {
                        productMachineLimits.put(licensedProducts[i], Integer.parseInt(prodExpMachLimit[2]));
                    }
                }
			}
			
			if (line.hasOption("ca_key_pass")) {
				caKeyPass = line.getOptionValue("ca_key_pass");
			}
			
			if (line.hasOption("archive_dir")) {
				archiveDir = line.getOptionValue("archive_dir");
			}
			
			if (line.hasOption("activationcode")) {
				activationCode = line.getOptionValue("activationcode");
			}
			
			if (line.hasOption("is_concurrent")) {
				isConcurrent = Boolean.parseBoolean(line.getOptionValue("is_concurrent"));
			}
			
			if (line.hasOption("is_aws")) {
				isAws = Boolean.parseBoolean(line.getOptionValue("is_aws"));
			}
			
			if (line.hasOption("concurrent_1_threshold")) {
				concStage1Threshold = Integer.parseInt(line.getOptionValue("concurrent_1_threshold"));
			}
			
			if (line.hasOption("concurrent_2_threshold")) {
				concStage2Threshold = Integer.parseInt(line.getOptionValue("concurrent_2_threshold"));
			}
			
		} catch (ParseException exp) {
			// Printing the reason and usage, then returning true, tells main to stop before any
			// key is loaded.
			System.err.println("Parsing failed.  Reason: " + exp);
			usage();
			return true;
		}

		return false;
	}


	/**
	 *
	 * @return the CA private key decoded from the CA key file
	 */
	private final static PrivateKey loadCaKey() throws Exception {
		// Reads the whole CA key file as text and has KeyUtil decode it with the password from
		// ca_key_pass; the result is cast to PrivateKey.
		return (PrivateKey) KeyUtil.decodeKey(new String(FileUtil.readFile(caKeyFile)), caKeyPass.toCharArray());
	}

	/**
	 *
	 * @param args
	 * @throws Exception
	 */
	public final static void main(String[] args) throws Exception {
		// init arguments
		if (initArguments(args)) {
			// Stop after a parse failure; usage has already been printed.
			return;
		}

		// An instance is needed only because generateSigningBytesV1 and generateSigningBytesV2 are
		// instance methods.
		LicenseV2Util licenseUtilInstance = new LicenseV2Util();
		
		// load CA key
		PrivateKey caKey = loadCaKey();

		Element child = null;
		
		// create XML document
		Document xmlDoc = XMLUtil.createDocument(LICENSE_ELEMENT_NAME);

		// Each base value becomes a child of the license root in this order, using the same field
		// values that are later passed to generateSigningBytesV1.
		child = xmlDoc.createElement(ORGANIZATION_ELEMENT_NAME);
		child.setTextContent(organization);
		xmlDoc.getDocumentElement().appendChild(child);
					
		child = xmlDoc.createElement(CONTACT_NAME_ELEMENT_NAME);
		child.setTextContent(contactName);
		xmlDoc.getDocumentElement().appendChild(child);
		
		child = xmlDoc.createElement(CONTACT_EMAIL_ELEMENT_NAME);
		child.setTextContent(contactEmail);
		xmlDoc.getDocumentElement().appendChild(child);
		
		child = xmlDoc.createElement(CONTACT_NUMBER_ELEMENT_NAME);
		child.setTextContent(contactNumber);
		xmlDoc.getDocumentElement().appendChild(child);
		
		// The gateway count is stored under maxNetworkStations and the driver count under
		// maxCidKeys, and the signed bytes take them in that same order.
		child = xmlDoc.createElement(MAX_NETWORK_STATIONS_ELEMENT_NAME);
		child.setTextContent(Integer.toString(maxNumGateways));
		xmlDoc.getDocumentElement().appendChild(child);
		
		child = xmlDoc.createElement(MAX_CID_KEYS_ELEMENT_NAME);
		child.setTextContent(Integer.toString(maxNumDrivers));
		xmlDoc.getDocumentElement().appendChild(child);
		
		child = xmlDoc.createElement(MAX_USERS_ELEMENT_NAME);
		child.setTextContent(Integer.toString(maxNumUsers));
		xmlDoc.getDocumentElement().appendChild(child);
		
		// add stage thresholds if concurrent
		if (isConcurrent) {
			// Each threshold element is written only when the license is concurrent and that
			// threshold option was given.
			if (concStage1Threshold != null) {
				child = xmlDoc.createElement(CONCURRENT_STAGE_1_THRESHOLD);
				child.setTextContent(Integer.toString(concStage1Threshold));
				xmlDoc.getDocumentElement().appendChild(child);
			}
			if (concStage2Threshold != null) {
				child = xmlDoc.createElement(CONCURRENT_STAGE_2_THRESHOLD);
				child.setTextContent(Integer.toString(concStage2Threshold));
				xmlDoc.getDocumentElement().appendChild(child);
			}
		}
			
		// set feature set bitset
		int featureSet = 0;
		if (enforceDriverLimit) {
			featureSet |= ENFORCE_DRIVER_LIMIT_FEATURE_BIT_VALUE;
		}
		if (enforceUserLimit) {
			featureSet |= ENFORCE_USER_LIMIT_FEATURE_BIT_VALUE;
		}
		if (customReportsEnabled) {
			featureSet |= CUSTOM_REPORTS_ENABLED_FEATURE_BIT_VALUE;
		}
		if (additionalDirectoriesEnabled) {
			featureSet |= ADDITIONAL_DIRECTORIES_ENABLED_FEATURE_BIT_VALUE;
		}
		if (isEvaluation) {
			featureSet |= EVALUATION_FEATURE_BIT_VALUE;
		}
		if (isResellable) {
			featureSet |= RESELLABLE_FEATURE_BIT_VALUE;
		}
		if (isApiOnly) {
			featureSet |= API_FEATURE_BIT_VALUE;
		}
		if (isConcurrent) {
			featureSet |= CONCURRENT_FEATURE_BIT_VALUE;
		}
		if (isAws) {
			featureSet |= AWS_FEATURE_BIT_VALUE;
		}
		
		child = xmlDoc.createElement(FEATURE_SET_ELEMENT_NAME);
		child.setTextContent(Integer.toString(featureSet));
		xmlDoc.getDocumentElement().appendChild(child);
					
		
		// The element is created here, but its text is set only after the loop, because the vector
		// is complete only once every product has been seen.
		child = xmlDoc.createElement(LICENSED_PRODUCTS_ELEMENT_NAME);
		
		// calculate bit vector for licensed products
		int licensedProductsVector = 0;
		Element productExpirationRoot = null;
		Element productElement = null;
		boolean hasOneProductOverride = false;
		for (LicensedProducts product:licensedProducts) {
		    // Each product sets the bit at its id; ids 0 and 3 give 1 | 8 = 9. Because the shift
		    // is on an int, each id must be in 0..30 to get its own non-negative bit.
		    licensedProductsVector |= (1 << product.getProductId());
		    
            // An override element is made only for a product that has an expiry, a machine limit,
            // or both.
            if (productExpirationDates.containsKey(product) || productMachineLimits.containsKey(product)) {
                            
            	hasOneProductOverride = true;
            	
                // create product expiration root element if not yet created
                if (productExpirationRoot == null) {
                    // The productDetails root is created lazily on the first override, so a
                    // license without overrides has no such element.
                    productExpirationRoot = xmlDoc.createElement(LICENSED_PRODUCTS_OVERRIDES_ELEMENT_NAME);
                }
                // add element for this product's override details
                productElement = xmlDoc.createElement(LICENSED_PRODUCT_ELEMENT_NAME);
                productExpirationRoot.appendChild(productElement);
                // Each product element carries the numeric id and, when set, the expiry in epoch
                // seconds and the machine limit, which are the same values generateSigningBytesV2
                // formats.
                productElement.setAttribute(LICENSED_PRODUCT_PRODUCT_ATTRIBUTE_NAME, Integer.toString(product.getProductId()));
                
                if (productExpirationDates.containsKey(product)) {
                    productElement.setAttribute(LICENSED_PRODUCT_EXPIRATION_DATE_ATTRIBUTE_NAME, Long.toString((productExpirationDates.get(product).getTime()/1000L)));
                }
                if (productMachineLimits.containsKey(product)) {
                    productElement.setAttribute(LICENSED_PRODUCT_MAX_MACHINES_ATTRIBUTE_NAME, productMachineLimits.get(product).toString());
                }
            }
		}
		// The licensedProducts element is appended before productDetails, so the bit vector comes
		// first in the document.
		child.setTextContent(Integer.toString(licensedProductsVector));
		xmlDoc.getDocumentElement().appendChild(child);
		
		// productDetails is appended only when at least one override exists.
		if (productExpirationRoot != null) {
		    xmlDoc.getDocumentElement().appendChild(productExpirationRoot);
		}
		

		child = xmlDoc.createElement(EXPIRATION_ELEMENT_NAME);
		// The days are widened to long before multiplying; 365 days adds 31,536,000,000 ms, which
		// is 31,536,000 seconds after the division.
		long validUntilEpochSec = (System.currentTimeMillis() + (numDays * (24L*60L*60L*1000L))) /1000L;
		child.setTextContent(Long.toString(validUntilEpochSec));
		xmlDoc.getDocumentElement().appendChild(child);
		
		// -1 marks "no support expiry" for both the XML and generateSigningBytesV1, which appends
		// the value only when it is greater than zero.
		long supportValidUntilEpochSec = -1;
		// Any positive day count gives a positive epoch value, so this check and the one in
		// generateSigningBytesV1 agree.
		if (numSupportDays > 0) {
			child = xmlDoc.createElement(SUPPORT_EXPIRATION_ELEMENT_NAME);
			supportValidUntilEpochSec = (System.currentTimeMillis() + (numSupportDays * (24L*60L*60L*1000L))) /1000L;
			child.setTextContent(Long.toString(supportValidUntilEpochSec));
			xmlDoc.getDocumentElement().appendChild(child);
		}
		
		if (activationCode != null) {
			child = xmlDoc.createElement(ACTIVATION_CODE_ELEMENT_NAME);
			child.setTextContent(activationCode);
			xmlDoc.getDocumentElement().appendChild(child);
		}		
		
		// sign the license details
		child = xmlDoc.createElement(SIGNATURE_ELEMENT_NAME);
		// The base fields are signed with the CA key and the signature is stored as Base64 text.
		// The signature elements come after every data element and are not themselves part of the
		// signed bytes.
		child.setTextContent(new String(Base64.encode(SecurityUtil.sign(licenseUtilInstance.generateSigningBytesV1(
				organization, 
				contactName, 
				contactEmail, 
				contactNumber,
				maxNumGateways,
				maxNumDrivers,
				maxNumUsers,
				featureSet,
				licensedProductsVector,
				validUntilEpochSec,
				supportValidUntilEpochSec,
				activationCode
				), caKey, SIGNATURE_ALGORITHM))));
		xmlDoc.getDocumentElement().appendChild(child);
		
		// add additional signature for the per-product details
		child = xmlDoc.createElement(SIGNATURE_V2_ELEMENT_NAME);
        // The second signature covers the per-product overrides. With no overrides the signed
        // input is empty, but a signatureV2 element is still written.
        child.setTextContent(new String(Base64.encode(SecurityUtil.sign(licenseUtilInstance.generateSigningBytesV2(
                licensedProducts, 
                productExpirationDates, 
                productMachineLimits), caKey, SIGNATURE_ALGORITHM))));
        xmlDoc.getDocumentElement().appendChild(child);

		if (StringUtil.defined(archiveDir)) {
		}

		// The summary goes to standard output ahead of the encoded license.
		System.out.println("license_organization: " + organization);
		System.out.println("license_contact: " + contactName);
		System.out.println("license_contact_email: " + contactEmail);
		System.out.println("license_contact_phone_num: " + contactNumber);
		// Epoch seconds are converted back to milliseconds for Date.
		System.out.println("license_end: " + new Date(validUntilEpochSec * 1000L));
		if (supportValidUntilEpochSec > 0L) {
			System.out.println("license_support_end: " + new Date(supportValidUntilEpochSec * 1000L));
		}
		System.out.println("license_max_num_stations: " + maxNumGateways);
		System.out.println("license_max_num_drivers: " + maxNumDrivers + " (enforced: " + enforceDriverLimit + ")");
		System.out.println("license_max_num_users: " + maxNumUsers + " (enforced: " + enforceUserLimit + ")");
		System.out.println("license_custom_reports_enabled" + ": " + customReportsEnabled);
		System.out.println("license_additional_directories_enabled" + ": " + additionalDirectoriesEnabled);		
		System.out.println("license_api_only" + ": " + isApiOnly);
		System.out.println("license_concurrent" + ": " + isConcurrent);
		if (isConcurrent) {
			if (concStage1Threshold != null) {
				System.out.println("license_concurrent_stage1_threshold: " + concStage1Threshold);
			}
			if (concStage2Threshold != null) {
				System.out.println("license_concurrent_stage2_threshold: " + concStage2Threshold);
			}
		}
		System.out.println("license_aws" + ": " + isAws);
		System.out.print("licensed_products" + ": ");
		for (LicensedProducts product : licensedProducts) {
		    System.out.print(product.toString());
		    // Per-product overrides are printed next to each product name, with the expiry shown
		    // as a Date.
		    System.out.print(productExpirationDates.containsKey(product)?(" (expires " + productExpirationDates.get(product) + ")"):"");
		    System.out.print(productMachineLimits.containsKey(product)?(" (max-machines " + productMachineLimits.get(product) + ")"):"");
		    System.out.print(" ");
		}
		System.out.println();
		System.out.println("license_is_evaluation" + ": " + isEvaluation);
		System.out.println("license_is_resellable" + ": " + isResellable);
		if (activationCode != null) {
			System.out.println("license_hub_activationcode" + ": " + activationCode);
		}
				
		// The serialized XML is Base64-encoded and printed as the final license output.
		String licenseXml = XMLUtil.toString(xmlDoc, true);
		System.out.println("license:\n" + new String(Base64.encode(licenseXml.getBytes())));
		
	}
	
	/**
	 * Generate signing bytes for the base license details
	 * 
	 * @param organization
	 * @param contactName
	 * @param contactEmail
	 * @param contactNumber
	 * @param maxStations
	 * @param maxCidKeys
	 * @param maxNumUsers
	 * @param features
	 * @param licensedProductsVector
	 * @param validUntilEpochSec
	 * @param supportValidUntilEpochSec
	 * @param activationCode
	 * @return bytes over which signature is generated
	 * @throws IOException
	 */
    public byte[] generateSigningBytesV1(
    		String organization, 
    		String contactName, 
    		String contactEmail, 
    		String contactNumber,
    		int maxStations,
    		int maxCidKeys,
    		int maxNumUsers,
    		int features,
    		int licensedProductsVector,
    		long validUntilEpochSec,
    		long supportValidUntilEpochSec,
    		String activationCode) throws IOException {
    	
    	// The fields are concatenated with no separators in a fixed order, each as decimal text or
    	// string bytes in the platform default charset. For example, 10 stations and 5 CID keys
    	// add the characters "105". Changing the order, the number formatting or the charset
    	// changes the signed bytes and therefore the signature.
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	baos.write(organization.getBytes());
    	baos.write(contactName.getBytes());
    	baos.write(contactEmail.getBytes());
    	baos.write(contactNumber.getBytes());
    	baos.write(Integer.toString(maxStations).getBytes());
    	baos.write(Integer.toString(maxCidKeys).getBytes());
    	baos.write(Integer.toString(maxNumUsers).getBytes());
    	baos.write(Integer.toString(features).getBytes());
    	baos.write(Integer.toString(licensedProductsVector).getBytes());
    	baos.write(Long.toString(validUntilEpochSec).getBytes());
    	
		// The support expiry is appended only under the same greater-than-zero condition main uses
		// before writing the support element.
		if (supportValidUntilEpochSec > 0L) {
			baos.write(Long.toString(supportValidUntilEpochSec).getBytes());
		}
		
		// The activation code is appended only when it was given, matching the optional
		// activationCode element.
		if (activationCode != null) {
			baos.write(activationCode.getBytes());
		}
    	
        return baos.toByteArray();    	
    }
	
	/**
	 * Generate signing bytes for additional details - not covered by V1 signature
	 * 
	 * @param products
	 * @param expirationDates
	 * @param machineLimits
	 * 
	 * @return bytes over which signature is generated
	 */
	public byte [] generateSigningBytesV2(
	        LicensedProducts [] products, 
	        Map<LicensedProducts, Date> expirationDates, 
	        Map<LicensedProducts, Integer> machineLimits) throws IOException {
	    	    
	    // Each product's override is written as one bracketed text record, and the records are
	    // concatenated in ascending id order.
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    
	    // bundle-up the details/overrides for processing (sorted by product id)
	    // only add to map if it has one or more override details
	    TreeMap<Byte, LicensedProducts> idProductMap = new TreeMap<Byte, LicensedProducts>();
	    for (LicensedProducts product : products) {
            if (expirationDates.containsKey(product) || machineLimits.containsKey(product)) {
                idProductMap.put(product.getProductId(), product);
            }
        }
	    
	    String productString = null;
	    for (LicensedProducts product : idProductMap.values()) {
               if (idProductMap.containsKey(product.getProductId())) {
                   // Record format is [id:expirySeconds:maxMachines] with empty fields for missing
                   // values; a product with id 3 and only a machine limit of 5 gives "[3::5]".
                   productString = "[";
                   productString += (product.getProductId());
                   productString += (":");
                   // The expiry is written in epoch seconds, the same value main writes to the
                   // product element's expiresAt attribute.
                   productString += (expirationDates.containsKey(product)?Long.toString(expirationDates.get(product).getTime()/1000L):"");
                   productString += (":");
                   productString += (machineLimits.containsKey(product)?Integer.toString(machineLimits.get(product)):"");
                   productString += ("]");
                   
                   // write product signature details as bytes into buffer for signing
                   baos.write(productString.getBytes());
                   // Each record is also logged, but only when trace logging is enabled.
                   if (LOG.isTraceEnabled()) {
                        LOG.trace("V2 signature component: " + productString);
                    }
               }
           }
	    
	    return baos.toByteArray();
	}
	
}
