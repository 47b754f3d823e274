/*
 * Builds a signed product license from command-line options and prints it, with a readable
 * summary, as Base64-encoded XML. initArguments parses the arguments into static fields, and main
 * then reads those same fields, so main must run it first and stop when it returns true. main
 * loads an RSA private key and adds one XML element per setting. It packs the boolean flags into a
 * feature bit set and the products into a bit vector. It then signs two byte strings with that
 * key: generateSigningBytesV1 covers the core fields, and generateSigningBytesV2 covers only the
 * per-product expiry and machine-limit overrides.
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
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Command-line license generator. It keeps all parsed settings in static fields, and creates an
 * instance only to call the two instance methods that build the signing bytes.
 */
public class LicenseV2Util {
  /**
   * Attribute names set on each product element inside the productDetails element, one element per
   * product that has an override.
   */
  public static final String LICENSED_PRODUCT_EXPIRATION_DATE_ATTRIBUTE_NAME = "expiresAt";
  public static final String LICENSED_PRODUCT_MAX_MACHINES_ATTRIBUTE_NAME = "maxMachines";
  public static final String LICENSED_PRODUCT_PRODUCT_ATTRIBUTE_NAME = "id";
  /**
   * The XML carries two signatures made with the same key: signature covers the V1 field bytes and
   * signatureV2 covers the per-product override bytes.
   */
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
   * Standard JCA algorithm name, passed to SecurityUtil.sign for both signatures.
   */
  public static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
  public static final String CONCURRENT_STAGE_1_THRESHOLD = "concurrent1Threshold";
  public static final String CONCURRENT_STAGE_2_THRESHOLD = "concurrent2Threshold";
  
  /**
   * One bit per feature flag. main ORs the bits of every flag that is true into the integer
   * written as featureSet, so each flag must keep a distinct power of two.
   */
  public static final int AWS_FEATURE_BIT_VALUE                   = 1 << 8;
  public static final int CONCURRENT_FEATURE_BIT_VALUE            = 1 << 7;
  public static final int API_FEATURE_BIT_VALUE                   = 1 << 6;
  public static final int RESELLABLE_FEATURE_BIT_VALUE            = 1 << 5;
  public static final int EVALUATION_FEATURE_BIT_VALUE            = 1 << 4;
  public static final int ADDITIONAL_DIRECTORIES_ENABLED_FEATURE_BIT_VALUE = 1 << 3;
  public static final int CUSTOM_REPORTS_ENABLED_FEATURE_BIT_VALUE = 1 << 2;
  public static final int ENFORCE_USER_LIMIT_FEATURE_BIT_VALUE   = 1 << 1;
  public static final int ENFORCE_DRIVER_LIMIT_FEATURE_BIT_VALUE = 1 << 0;
  
  /**
   * Filled once by the static block below and used by both the parser and the help printer.
   */
  private static final Options options = new Options();
  
  private static final Logger LOG = LoggerFactory.getLogger(LicenseV2Util.class);

  static {
    /* CA key file */
    OptionBuilder.withArgName( "ca key file" );
    OptionBuilder.hasArg();
    OptionBuilder.isRequired();
    OptionBuilder.withDescription( "CA key file" );
    // Commons CLI OptionBuilder keeps its settings in static state until create() builds the
    // option and resets the builder. Each block's chained calls must therefore stay together and
    // end with create before the next block starts.
    options.addOption( OptionBuilder.create( "ca_key_file" ));

    /* CA key password (optional) */
    OptionBuilder.withArgName( "ca key password" );
    OptionBuilder.hasArg();
    OptionBuilder.withDescription( "CA key password" );
    // Declared without isRequired, so parsing succeeds when it is absent. caKeyPass then stays
    // null, and loadCaKey calls toCharArray on it.
    options.addOption( OptionBuilder.create( "ca_key_pass" ));

    /* organization on license */
    OptionBuilder.withArgName( "organization" );
    OptionBuilder.hasArg();
    OptionBuilder.isRequired();
    OptionBuilder.withDescription( "organization name" );
    options.addOption( OptionBuilder.create( "organization" ));

    /* contact name */
    OptionBuilder.withArgName( "contact name" );
    OptionBuilder.hasArg();
    OptionBuilder.isRequired();
    OptionBuilder.withDescription( "contact name" );
    options.addOption( OptionBuilder.create( "contact_name" ));

    /* contact email */
    OptionBuilder.withArgName( "contact email" );
    OptionBuilder.hasArg();
    OptionBuilder.isRequired();
    OptionBuilder.withDescription( "contact email" );
    options.addOption( OptionBuilder.create( "contact_email" ));

    /* contact number */
    OptionBuilder.withArgName( "contact number" );
    OptionBuilder.hasArg();
    OptionBuilder.isRequired();
    OptionBuilder.withDescription( "contact phone name" );
    options.addOption( OptionBuilder.create( "contact_number" ));
    
    /* max number of gateways */
    OptionBuilder.withArgName( "max # gateways" );
    OptionBuilder.hasArg();
    OptionBuilder.isRequired();
    OptionBuilder.withDescription( "maximum number of gateways that can be added" );
    options.addOption( OptionBuilder.create( "max_num_gateways" ));
    
    /* max number of drivers */
    OptionBuilder.withArgName( "max # drivers" );
    OptionBuilder.hasArg();
    OptionBuilder.isRequired();
    OptionBuilder.withDescription( "maximum number of drivers that can be added" );
    options.addOption( OptionBuilder.create( "max_num_drivers" ));
    
    /* max number of users */
    OptionBuilder.withArgName( "max # users" );
    OptionBuilder.hasArg();
    OptionBuilder.isRequired();
    OptionBuilder.withDescription( "maximum number of users that can be added" );
    options.addOption( OptionBuilder.create( "max_num_users" ));
    
    OptionBuilder.withArgName( "enforce driver limit" );
    OptionBuilder.hasArg();
    OptionBuilder.isRequired();
    OptionBuilder.withDescription( "enfore the limit on the maximum number of drivers" );
    options.addOption( OptionBuilder.create( "enforce_driver_limit" ));
    
    OptionBuilder.withArgName( "enforce user limit" );
    OptionBuilder.hasArg();
    OptionBuilder.isRequired();
    OptionBuilder.withDescription( "enfore the limit on the maximum number of users" );
    options.addOption( OptionBuilder.create( "enforce_user_limit" ));
    
    OptionBuilder.withArgName( "licensed products" );
    OptionBuilder.hasArg();
    OptionBuilder.isRequired();
    OptionBuilder.withDescription( "products that are licensed (comma separated)" );
    // Each comma-separated entry has the form NAME[:days[:machines]], for example "foo:30:5".
    // initArguments uppercases the entry, maps NAME to a LicensedProducts constant and reads the
    // optional per-product values.
    options.addOption( OptionBuilder.create( "licensed_products" ));
    
    OptionBuilder.withArgName( "custom reports enabled" );
    OptionBuilder.hasArg();
    OptionBuilder.isRequired();
    OptionBuilder.withDescription( "are custom reports enabled?" );
    options.addOption( OptionBuilder.create( "custom_reports_enabled" ));
    
    OptionBuilder.withArgName( "additional directories enabled" );
    OptionBuilder.hasArg();
    OptionBuilder.isRequired();
    OptionBuilder.withDescription( "are additional directories enabled?" );
    options.addOption( OptionBuilder.create( "additional_directories_enabled" ));
    
    /* archive directory (optional) */
    OptionBuilder.withArgName( "archive directory" );
    OptionBuilder.hasArg();
    OptionBuilder.withDescription( "archive directory" );
    // Read into archiveDir, but the block that tests archiveDir in main has an empty body.
    options.addOption( OptionBuilder.create( "archive_dir" ));
    
    /* number of days (from current date) when license expires */
    OptionBuilder.withArgName( "# days" );
    OptionBuilder.isRequired();
    OptionBuilder.hasArg();
    OptionBuilder.withDescription( "# days license is valid" );
    // Required, so parsing fails without it. The hasOption guard in initArguments therefore always
    // passes once parsing has succeeded.
    options.addOption( OptionBuilder.create( "num_days" ));
    
    /* number of days (from current date) when support period expires */
    OptionBuilder.withArgName( "# support days" );
    OptionBuilder.hasArg();
    OptionBuilder.withDescription( "# days support is valid" );
    // Optional. When it is absent, numSupportDays stays at -1, and neither the supportExpiresAt
    // element nor the support part of the V1 signing bytes is produced.
    options.addOption( OptionBuilder.create( "num_support_days" ));
    
    OptionBuilder.withArgName( "evaluation license" );
    OptionBuilder.hasArg();
    OptionBuilder.withDescription( "is this an eval license?" );
    options.addOption( OptionBuilder.create( "is_evaluation" ));

    OptionBuilder.withArgName( "resellable license" );
    OptionBuilder.hasArg();
    OptionBuilder.withDescription( "is this resellable license?" );
    options.addOption( OptionBuilder.create( "is_resellable" ));

    OptionBuilder.withArgName( "api-only license" );
    OptionBuilder.hasArg();
    OptionBuilder.withDescription( "is this api-only license?" );
    options.addOption( OptionBuilder.create( "is_apionly" ));
    
    OptionBuilder.withArgName( "concurrent license" );
    OptionBuilder.hasArg();
    OptionBuilder.withDescription( "is this a concurrent-user license?" );
    options.addOption( OptionBuilder.create( "is_concurrent" ));
    
    OptionBuilder.withArgName( "AWS marketplace license" );
    OptionBuilder.hasArg();
    OptionBuilder.withDescription( "is this a AWS marketplace license?" );
    options.addOption( OptionBuilder.create( "is_aws" ));
    
    /* hub activation code */
    OptionBuilder.withArgName( "hub activation code" );
    OptionBuilder.hasArg();
    OptionBuilder.withDescription( "hub activation code" );
    options.addOption( OptionBuilder.create( "activationcode" ));
    
    /* concurrent stage 1 threshold */
    OptionBuilder.withArgName("concurrent stage 1 threshold days");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("concurrent stage 1 threshold days");
    options.addOption(OptionBuilder.create( "concurrent_1_threshold" ));
    
    /* concurrent stage 2 threshold */
    OptionBuilder.withArgName("concurrent stage 2 threshold days");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("concurrent stage 2 threshold days");
    options.addOption(OptionBuilder.create( "concurrent_2_threshold" ));
  }

  /**
   * Prints the generated help for every registered option under the command name licenseutil. It
   * is called only after a parse failure.
   */
  private static void usage() {
    HelpFormatter formatter = new HelpFormatter();
    formatter.printHelp( "licenseutil", options );
  }
  
  /**
   * State shared between initArguments, which writes it, and main, which reads it. The defaults
   * below apply whenever an optional option is absent.
   */
  private static int                            numDays                  = 0;
  /**
   * Any value of zero or below means no support period. main and generateSigningBytesV1 both test
   * for a value greater than zero before using the derived timestamp.
   */
  private static int                            numSupportDays           = -1;
  private static String                         caKeyFile                = null;
  private static String                         caKeyPass                = null;
  private static String                         archiveDir               = null;
  private static String                         organization             = null;
  private static String                         contactName              = null;
  private static String                         contactNumber            = null;
  private static String                         contactEmail             = null;
  private static int                            maxNumGateways           = 0;
  private static int                            maxNumDrivers            = 0;
  private static int                            maxNumUsers              = 0;
  private static boolean                        enforceDriverLimit       = false;
  private static boolean                        enforceUserLimit         = false;
  private static boolean                        customReportsEnabled     = false;
  private static boolean                        additionalDirectoriesEnabled     = false;
  private static boolean                        isEvaluation             = false;
  /**
   * Defaults to true, unlike the other flags. The resellable bit is set unless is_resellable is
   * given with a value other than "true".
   */
  private static boolean                        isResellable             = true;
  private static boolean                        isApiOnly                = false; // defaults to false
  private static boolean                        isConcurrent             = false;
  private static boolean                        isAws                    = false;
  private static String                         activationCode           = null;
  private static LicensedProducts[]             licensedProducts         = null;
  private static Integer                        concStage1Threshold      = null;
  private static Integer                        concStage2Threshold      = null;
  /**
   * Optional per-product expiry dates and machine limits, keyed by product. A product appears here
   * only when its licensed_products entry supplied a non-blank value for that field.
   */
  private static Map<LicensedProducts, Date>    productExpirationDates   = new HashMap<LicensedProducts, Date>(LicensedProducts.values().length);
  private static Map<LicensedProducts, Integer> productMachineLimits     = new HashMap<LicensedProducts, Integer>(LicensedProducts.values().length);

  /**
   * Parses args into the static fields. It returns true when parsing failed and usage was printed,
   * so true means the caller should stop and false means continue.
   */
  @SuppressWarnings("static-access")
  private static final boolean initArguments(String[] args) throws Exception {
    CommandLineParser parser = new GnuParser();
    try {
        // parse the command line arguments
        CommandLine line = parser.parse( options, args );
        
        caKeyFile      = line.getOptionValue("ca_key_file");
        // Required options have a non-null value once parse succeeds, so trim cannot see null
        // here. The four contact and organization strings lose surrounding whitespace before they
        // are written and signed.
        organization   = line.getOptionValue("organization").trim();
        contactName    = line.getOptionValue("contact_name").trim();
        contactEmail   = line.getOptionValue("contact_email").trim();
        contactNumber  = line.getOptionValue("contact_number").trim();
        // Only ParseException is caught below. A non-numeric count throws NumberFormatException
        // straight out of initArguments and main.
        maxNumGateways = Integer.parseInt(line.getOptionValue("max_num_gateways"));
        maxNumDrivers  = Integer.parseInt(line.getOptionValue("max_num_drivers"));
        maxNumUsers    = Integer.parseInt(line.getOptionValue("max_num_users"));
        // Boolean.parseBoolean returns true only for "true" in any letter case. Any other text, or
        // null for an absent option, gives false.
        customReportsEnabled = Boolean.parseBoolean(line.getOptionValue("custom_reports_enabled"));
        additionalDirectoriesEnabled = Boolean.parseBoolean(line.getOptionValue("additional_directories_enabled"));
        isEvaluation = Boolean.parseBoolean(line.getOptionValue("is_evaluation"));
        // Assigned only when the option is present, so the field default (true here, false for
        // is_apionly) otherwise stands.
        if ( line.hasOption("is_resellable")) isResellable = Boolean.parseBoolean(line.getOptionValue("is_resellable"));
        if ( line.hasOption("is_apionly")) isApiOnly = Boolean.parseBoolean(line.getOptionValue("is_apionly"));
        if ( line.hasOption("num_support_days")) numSupportDays = Integer.parseInt(line.getOptionValue("num_support_days"));
        enforceDriverLimit = Boolean.parseBoolean(line.getOptionValue("enforce_driver_limit"));
        enforceUserLimit = Boolean.parseBoolean(line.getOptionValue("enforce_user_limit"));
        // num_support_days may be zero or negative. numDays is used as given, so zero makes the
        // license expire at generation time.
        if ( line.hasOption("num_days")) numDays = Integer.parseInt(line.getOptionValue("num_days"));
        
        String licensedProductString = line.getOptionValue("licensed_products");
        // Split on commas with no trimming. A space after a comma becomes part of the next name,
        // and LicensedProducts.valueOf then throws IllegalArgumentException, which is not caught
        // here.
        String[] licensedProductsStrings = licensedProductString.split(",");
        licensedProducts = new LicensedProducts[licensedProductsStrings.length];
        String[] prodExpMachLimit = null;
        for ( int i = 0; i < licensedProductsStrings.length; i++ ) {
          // The whole entry is uppercased before splitting. For "foo:30:5" this gives
          // ["FOO","30","5"], and for "foo::5" it gives ["FOO","","5"], where the blank days field
          // is skipped but the machine limit is kept.
          prodExpMachLimit = licensedProductsStrings[i].toUpperCase().split(":");
          licensedProducts[i] = LicensedProducts.valueOf(prodExpMachLimit[0]);
          if ( prodExpMachLimit.length > 1 ) {
            if ( StringUtils.isNotBlank(prodExpMachLimit[1])) {
              // Day count times 86,400,000 ms, computed as long because the left operand is long.
              // For "30", the date is now plus 2,592,000,000 ms. A repeated product keeps the
              // value from its later entry.
              productExpirationDates.put(licensedProducts[i], new Date(System.currentTimeMillis() + Long.parseLong(prodExpMachLimit[1]) * (1000 * 60 * 60 * 24)));
            }
            // The third field is read only when it exists and is not blank, so "foo:30" sets an
            // expiry but no machine limit.
            if (( prodExpMachLimit.length > 2 ) && StringUtils.isNotBlank(prodExpMachLimit[2])) productMachineLimits.put(licensedProducts[i],Integer.parseInt(prodExpMachLimit[2]));
          }
        }

        if ( line.hasOption("ca_key_pass")) caKeyPass = line.getOptionValue("ca_key_pass");
        if ( line.hasOption("archive_dir"))  archiveDir = line.getOptionValue("archive_dir");
        if ( line.hasOption("activationcode")) activationCode = line.getOptionValue("activationcode");
        if ( line.hasOption("is_concurrent")) isConcurrent = Boolean.parseBoolean(line.getOptionValue("is_concurrent"));
        if ( line.hasOption("is_aws")) isAws = Boolean.parseBoolean(line.getOptionValue("is_aws"));
        if ( line.hasOption("concurrent_1_threshold")) concStage1Threshold = Integer.parseInt(line.getOptionValue("concurrent_1_threshold"));
        if ( line.hasOption("concurrent_2_threshold")) concStage2Threshold = Integer.parseInt(line.getOptionValue("concurrent_2_threshold"));
    } catch( ParseException exp ) {
        // Only parse errors, such as a missing required option, are reported this way. Number and
        // product-name errors propagate as exceptions.
        System.err.println( "Parsing failed.  Reason: " + exp);
        usage();
        // true tells main to return without generating anything.
        return true;
    }
    return false;
  }
  
  private static final PrivateKey loadCaKey() throws Exception {
    // Reads the key file as text and decodes it with the password into a private key. The cast
    // assumes KeyUtil.decodeKey yields a PrivateKey for this file.
    return (PrivateKey)KeyUtil.decodeKey(new String(FileUtil.readFile(caKeyFile)),caKeyPass.toCharArray());
  }
  
  public static final void main(String[] args) throws Exception {
    // initArguments must run before anything else, because every later step reads the static
    // fields it fills.
    if ( initArguments(args)) return;
    
    // Used only to reach the instance methods that build the signing bytes. It holds no state of
    // its own.
    LicenseV2Util licenseUtilInstance = new LicenseV2Util();
    
    // load CA key
    PrivateKey caKey = loadCaKey();
    
    // create XML doc to hold license
    Document xmlDoc = XMLUtil.createDocument(LICENSE_ELEMENT_NAME);

    // add organization
    Element child = xmlDoc.createElement(ORGANIZATION_ELEMENT_NAME);
    // Each element is appended to the root in order, so the XML lists fields in the order of these
    // blocks.
    child.setTextContent(organization);
    xmlDoc.getDocumentElement().appendChild(child);
    
    // add contact name
    child = xmlDoc.createElement(CONTACT_NAME_ELEMENT_NAME);
    child.setTextContent(contactName);
    xmlDoc.getDocumentElement().appendChild(child);

    // add contact email
    child = xmlDoc.createElement(CONTACT_EMAIL_ELEMENT_NAME);
    child.setTextContent(contactEmail);
    xmlDoc.getDocumentElement().appendChild(child);

    // add contact phone number
    child = xmlDoc.createElement(CONTACT_NUMBER_ELEMENT_NAME);
    child.setTextContent(contactNumber);
    xmlDoc.getDocumentElement().appendChild(child);

    // add max # gateways that can be added
    child = xmlDoc.createElement(MAX_NETWORK_STATIONS_ELEMENT_NAME);
    // The XML element names differ from the option names: gateways go to maxNetworkStations and
    // drivers to maxCidKeys.
    child.setTextContent(Integer.toString(maxNumGateways));
    xmlDoc.getDocumentElement().appendChild(child);
    
    // add max # of drivers that can be bound
    child = xmlDoc.createElement(MAX_CID_KEYS_ELEMENT_NAME);
    child.setTextContent(Integer.toString(maxNumDrivers));
    xmlDoc.getDocumentElement().appendChild(child);
    
    // add max # of users that can be added
    child = xmlDoc.createElement(MAX_USERS_ELEMENT_NAME);
    child.setTextContent(Integer.toString(maxNumUsers));
    xmlDoc.getDocumentElement().appendChild(child);

    // concurrent stage 1 threshold
    if ( isConcurrent ) {
      // Thresholds are written only for a concurrent license and only when given. Without
      // is_concurrent true they are dropped, even if supplied.
      if ( concStage1Threshold != null ) {
        child = xmlDoc.createElement(CONCURRENT_STAGE_1_THRESHOLD);
        child.setTextContent(Integer.toString(concStage1Threshold));
        xmlDoc.getDocumentElement().appendChild(child);
      }

      // concurrent stage 2 threshold
      if ( concStage2Threshold != null ) {
        child = xmlDoc.createElement(CONCURRENT_STAGE_2_THRESHOLD);
        child.setTextContent(Integer.toString(concStage2Threshold));
        xmlDoc.getDocumentElement().appendChild(child);
      }
    }
    
    // ORs each true flag's bit. For example, enforced driver and user limits plus the default
    // resellable flag give 1 + 2 + 32 = 35.
    int featureSet = 0;
    if ( enforceDriverLimit            ) featureSet |= ENFORCE_DRIVER_LIMIT_FEATURE_BIT_VALUE;
    if ( enforceUserLimit              ) featureSet |= ENFORCE_USER_LIMIT_FEATURE_BIT_VALUE;
    if ( customReportsEnabled          ) featureSet |= CUSTOM_REPORTS_ENABLED_FEATURE_BIT_VALUE;
    if ( additionalDirectoriesEnabled  ) featureSet |= ADDITIONAL_DIRECTORIES_ENABLED_FEATURE_BIT_VALUE;
    if ( isEvaluation )                  featureSet |= EVALUATION_FEATURE_BIT_VALUE;
    if ( isResellable )                  featureSet |= RESELLABLE_FEATURE_BIT_VALUE;
    if ( isApiOnly )                     featureSet |= API_FEATURE_BIT_VALUE;
    if ( isConcurrent )                  featureSet |= CONCURRENT_FEATURE_BIT_VALUE;
    if ( isAws )                         featureSet |= AWS_FEATURE_BIT_VALUE;
    
    // add feature set
    child = xmlDoc.createElement(FEATURE_SET_ELEMENT_NAME);
    child.setTextContent(Integer.toString( featureSet ));
    xmlDoc.getDocumentElement().appendChild(child);

    // add licensed products vector and per-product overrides element
    child = xmlDoc.createElement(LICENSED_PRODUCTS_ELEMENT_NAME);
    // One bit per product, at the position given by its product id. Products with ids 0 and 3 give
    // 1 | 8 = 9. A repeated product sets the same bit again.
    int licensedProductsVector = 0;
    Element productExpirationRoot = null;
    Element productElement = null;
    boolean hasOneProductOverride = false;
    for ( LicensedProducts product : licensedProducts ) {
      licensedProductsVector|=(1 << product.getProductId()); 
      // A product gets a product element only when it has an expiry or a machine limit. The
      // productDetails container is created lazily on the first such product.
      if ( productExpirationDates.containsKey(product) || productMachineLimits.containsKey(product)) {
        hasOneProductOverride = true;
        if ( productExpirationRoot == null ) productExpirationRoot = xmlDoc.createElement(LICENSED_PRODUCTS_OVERRIDES_ELEMENT_NAME);
        productElement = xmlDoc.createElement(LICENSED_PRODUCT_ELEMENT_NAME);
        productExpirationRoot.appendChild(productElement);
        productElement.setAttribute(LICENSED_PRODUCT_PRODUCT_ATTRIBUTE_NAME, Integer.toString(product.getProductId()));
        // Stored as whole epoch seconds, truncated by integer division. generateSigningBytesV2
        // applies the same division, so the signed text matches this attribute.
        if ( productExpirationDates.containsKey(product)) productElement.setAttribute(LICENSED_PRODUCT_EXPIRATION_DATE_ATTRIBUTE_NAME, Long.toString(productExpirationDates.get(product).getTime()/1000));
        if ( productMachineLimits.containsKey(product)) productElement.setAttribute(LICENSED_PRODUCT_MAX_MACHINES_ATTRIBUTE_NAME, productMachineLimits.get(product).toString());
      }
    }
    child.setTextContent(Integer.toString(licensedProductsVector));
    xmlDoc.getDocumentElement().appendChild(child);
    // productDetails is added after licensedProducts and only when at least one product had an
    // override.
    if ( productExpirationRoot != null ) xmlDoc.getDocumentElement().appendChild(productExpirationRoot);

    // add expiration
    child = xmlDoc.createElement(EXPIRATION_ELEMENT_NAME);
    // The 1000l literal keeps the arithmetic in long. For numDays = 365 the value is now in
    // seconds plus 31,536,000, truncated to whole seconds.
    long validUntilEpochSec = (System.currentTimeMillis() + (numDays * 1000l * 60 * 60 * 24))/1000;
    child.setTextContent(Long.toString(validUntilEpochSec));
    xmlDoc.getDocumentElement().appendChild(child);
    
    // add support expiration (optional)
    long supportValidUntilEpochSec = -1;
    // Only a positive day count produces the element. Otherwise supportValidUntilEpochSec stays
    // -1, which generateSigningBytesV1 also skips.
    if ( numSupportDays > 0 ) {
      child = xmlDoc.createElement(SUPPORT_EXPIRATION_ELEMENT_NAME);
      supportValidUntilEpochSec = (System.currentTimeMillis() + (numSupportDays * 1000l * 60 * 60 * 24))/1000;
      child.setTextContent(Long.toString(supportValidUntilEpochSec));
      xmlDoc.getDocumentElement().appendChild(child);
    }

    // add activation code
    if ( activationCode != null ) {
      child = xmlDoc.createElement(ACTIVATION_CODE_ELEMENT_NAME);
      child.setTextContent(activationCode);
      xmlDoc.getDocumentElement().appendChild(child);
    }

    
    // add signature (V1)
    child = xmlDoc.createElement(SIGNATURE_ELEMENT_NAME);
    // Signs the V1 bytes with the CA key and stores the Base64 text of the signature. The
    // arguments must be the same values written to the XML above, in the parameter order of
    // generateSigningBytesV1.
    child.setTextContent(new String(Base64.encode(SecurityUtil.sign(licenseUtilInstance.generateSigningBytesV1(organization,contactName, contactEmail, contactNumber, maxNumGateways, maxNumDrivers, maxNumUsers, featureSet, licensedProductsVector, validUntilEpochSec, supportValidUntilEpochSec, activationCode),caKey,SIGNATURE_ALGORITHM))));
    xmlDoc.getDocumentElement().appendChild(child);
    
    // add signature (V2)
    child = xmlDoc.createElement(SIGNATURE_V2_ELEMENT_NAME);
    // Signs only the per-product override data. With no overrides the signed input is an empty
    // byte array.
    child.setTextContent(new String(Base64.encode(SecurityUtil.sign(licenseUtilInstance.generateSigningBytesV2(licensedProducts,productExpirationDates,productMachineLimits),caKey,SIGNATURE_ALGORITHM))));
    xmlDoc.getDocumentElement().appendChild(child);
    
    if ( StringUtil.defined(archiveDir)) {
    }

    // print license
    System.out.println("license_organization: " + organization);
    System.out.println("license_contact: " + contactName);
    System.out.println("license_contact_email: " + contactEmail);
    System.out.println("license_contact_phone_num: " + contactNumber);
    // Converts the stored seconds back to milliseconds for display, so the printed time is the
    // truncated value that was signed.
    System.out.println("license_end: " + new Date(validUntilEpochSec * 1000));
    if ( supportValidUntilEpochSec > 0 ) System.out.println("license_support_end: " + new Date(supportValidUntilEpochSec * 1000));
    System.out.println("license_max_num_stations: " + maxNumGateways);
    System.out.println("license_max_num_drivers: " + maxNumDrivers + " (enforced: " + enforceDriverLimit + ")");
    System.out.println("license_max_num_users: " + maxNumUsers + " (enforced: " + enforceUserLimit + ")");
    System.out.println("license_custom_reports_enabled: " + customReportsEnabled);
    System.out.println("license_additional_directories_enabled: " + additionalDirectoriesEnabled);
    System.out.println("license_api_only: " + isApiOnly);
    System.out.println("license_concurrent: " + isConcurrent);
    if ( isConcurrent ) {
      if ( concStage1Threshold != null ) System.out.println("license_concurrent_stage1_threshold: " + concStage1Threshold);
      if ( concStage2Threshold != null ) System.out.println("license_concurrent_stage2_threshold: " + concStage2Threshold);
    }
    System.out.println("license_aws: " + isAws);
    System.out.print("licensed_products: ");
    // Lists products in option order, including duplicates, with any per-product expiry and
    // machine limit in parentheses.
    for ( LicensedProducts product : licensedProducts ) {
      System.out.print(product.toString());
      System.out.print(productExpirationDates.containsKey(product) ? " (expires " + productExpirationDates.get(product) + ")" : "");
      System.out.print(productMachineLimits.containsKey(product)    ? " (max-machines " + productMachineLimits.get(product) + ")" : "");
      System.out.print(" ");
    }System.out.println();
    System.out.println("license_is_evaluation: " + isEvaluation);
    System.out.println("license_is_resellable: " + isResellable);
    if ( activationCode != null ) System.out.println("license_hub_activationcode: " + activationCode);
    // The final output is the XML text, encoded with the platform default charset and then Base64,
    // printed after the summary lines.
    String licenseXml = XMLUtil.toString(xmlDoc,true);
    System.out.println("license:\n" + new String(Base64.encode(licenseXml.getBytes())));
  }
  
  /**
   * Generates the byte array we use for signing.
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
   * @return
   * @throws IOException
   */
  public byte[] generateSigningBytesV1(
      String organization,
      String contactName, 
      String contactEmail, 
      String contactNumber, 
      int    maxStations, 
      int    maxCidKeys, 
      int    maxNumUsers, 
      int    features,
      int    licensedProductsVector,
      long   validUntilEpochSec, 
      long   supportValidUntilEpochSec, 
      String activationCode)
    throws IOException {
    // Concatenates the fields with no separators, in this fixed order. Any change to order, number
    // formatting or included fields changes the signed bytes and therefore the signature.
    // String.getBytes uses the platform default charset, so non-ASCII text gives charset-dependent
    // bytes.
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
    // The two optional fields add bytes only when present: support time only when positive and
    // activation code only when non-null. Their absence leaves no placeholder.
    if ( supportValidUntilEpochSec > 0 ) baos.write(Long.toString(supportValidUntilEpochSec).getBytes());
    if ( activationCode != null ) baos.write(activationCode.getBytes());
    return baos.toByteArray();
  }
  
  public byte[] generateSigningBytesV2(
      LicensedProducts[] products,
      Map<LicensedProducts, Date> expirationDates,
      Map<LicensedProducts, Integer> machineLimits) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // Keys by product id so that values() yields products in ascending id order, whatever order
    // the products were given in. Duplicate ids collapse to one entry.
    TreeMap<Byte,LicensedProducts> idProductMap = new TreeMap<Byte,LicensedProducts>();
    for ( LicensedProducts product : products ) {
      if ((expirationDates.containsKey(product)) || (machineLimits.containsKey(product)) ) {
        idProductMap.put(product.getProductId(),product);
      }
    }
    String productString = null;
    for ( LicensedProducts product : idProductMap.values()) {
      if ( idProductMap.containsKey(product.getProductId())) {
        // Each product adds "[id:expirySeconds:machineLimit]", with an empty slot for a missing
        // part. Product id 2 with a limit of 5 and no expiry gives "[2::5]".
        productString = "[";
        productString += product.getProductId();
        productString += ":";
        productString += expirationDates.containsKey(product) ? Long.toString(expirationDates.get(product).getTime() / 1000) : "";
        productString += ":";
        productString += machineLimits.containsKey(product) ? Integer.toString(machineLimits.get(product)) : "";
        productString += "]";
        baos.write(productString.getBytes());
        // Logs each component at trace level only, so the exact signed text can be compared when a
        // signature does not match.
        if ( LOG.isTraceEnabled()) LOG.trace("V2 signature component: " + productString);
      }
    }
    // Returns an empty array when no product has an override.
    return baos.toByteArray();
  }
}
