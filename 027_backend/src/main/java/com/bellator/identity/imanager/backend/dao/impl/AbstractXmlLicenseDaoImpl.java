/*
 * Turns a stored license string into a License object. The string is Base64 text of an XML
 * document whose fields are read, checked and verified before any value is copied out.
 * getLicenseImpl asks the subclass for the stored string through getLicenseXml and passes it, with
 * the portal, to parseLicense. Parsing reads the core fields and decodes the featureSet and
 * licensedProducts bit masks. It then collects optional per-product expiry and machine limits,
 * checks an optional activation code against the portal, and verifies one RSA signature over the
 * core fields, plus a second one when per-product details are present.
 */
package com.bellator.identity.imanager.backend.dao.impl;

import com.bellator.common.security.SecurityUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.common.util.XMLUtil;
import com.bellator.identity.common.data.License;
import com.bellator.identity.common.data.LicensedProducts;
import com.bellator.identity.common.data.Portal;
import com.bellator.identity.common.util.LicenseV2Util;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.util.encoders.Base64;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class AbstractXmlLicenseDaoImpl extends AbstractJdbcLicenseDaoImpl<String> {
    /**
     * The same message is used for every rejection, so the exception text does not show which
     * check failed.
     */
    private static final String INVALID_LICENSE_ERROR_MESSAGE = "Invalid license xml";
    /**
     * Builds the byte sequences that the two signatures cover. It must be injected before
     * parseLicense runs, because both signature checks call it.
     */
    private LicenseV2Util licenceV2Util;

    public AbstractXmlLicenseDaoImpl() {
    }

    public LicenseV2Util getLicenceV2Util() {
        return licenceV2Util;
    }

    public void setLicenceV2Util( LicenseV2Util licenceV2Util ) {
        this.licenceV2Util = licenceV2Util;
    }

    /**
     * Returns the string unchanged whatever the two flags say; the Base64 XML is decoded in
     * parseLicense instead.
     */
    @Override
    protected String decodeLicense( String licenseString,
                                    boolean encrypted,
                                    boolean verifySource )
        throws DataAccessException
    {
        return licenseString;
    }

    /**
     * Shortcut for a lookup that requires exactly one matching element.
     */
    private Element getNamedElement( Element parent,
                                     String name ) {
        return getNamedElement( parent, name, true );
    }

    /**
     * getElementsByTagName matches descendants at any depth, not only direct children, so the same
     * tag inside a nested element also counts toward the total. When required is true, anything
     * other than exactly one match is rejected. When it is false, the first match is returned, or
     * null if there is none, because item(0) on an empty list returns null.
     */
    private Element getNamedElement( Element parent,
                                     String name,
                                     boolean required ) {
        NodeList nodeList = parent.getElementsByTagName( name );

        if(required && nodeList.getLength() != 1 ) {
            throw new IllegalArgumentException( INVALID_LICENSE_ERROR_MESSAGE );
        }

        return (Element) nodeList.item( 0 );
    }

    /**
     * Reads the text of a required, unique element. Text that StringUtil.defined rejects is
     * treated as invalid; otherwise surrounding whitespace is trimmed so that numeric fields
     * parse.
     */
    private String getNamedElementTextValue( Element parent,
                                             String name  ) {
        String value = getNamedElement( parent, name ).getTextContent();

        if( !StringUtil.defined( value ) ) {
            throw new IllegalArgumentException( INVALID_LICENSE_ERROR_MESSAGE );
        }

        return value.trim();
    }

    /**
     * Returns null for a null or empty string without touching the XML. Otherwise every check runs
     * before the License is built, so a caller never receives a partly filled object. Any
     * exception, including NumberFormatException from a non-numeric field, is logged and rethrown
     * as DataAccessResourceFailureException.
     */
    @Override
    protected License parseLicense( String licenseString,
                                    Portal portal )
        throws DataAccessException
    {
        License license=null;

        if(getLog().isDebugEnabled()) {
            getLog().debug( "Parsing license: " + licenseString );
        }

        if( StringUtils.isNotEmpty( licenseString ) ) {
            try {
                // The string holds Base64 of the XML bytes; getBytes and new String both use the
                // platform default charset.
                Document doc = XMLUtil.parseDocument( new String( Base64.decode( licenseString.getBytes() ) ) );
                Element licenseElement = doc.getDocumentElement();

                // The root element itself must be named license; all other elements are looked up
                // beneath it.
                if( !"license".equals( licenseElement.getNodeName() ) ) {
                    throw new IllegalArgumentException( INVALID_LICENSE_ERROR_MESSAGE );
                }

                String organization = getNamedElementTextValue( licenseElement, "organization" );
                String contactName = getNamedElementTextValue( licenseElement, "contactName" );
                String contactEmail = getNamedElementTextValue( licenseElement, "contactEmail" );
                String contactNumber = getNamedElementTextValue( licenseElement, "contactNumber" );
                int maxNumStations = Integer.parseInt( getNamedElementTextValue( licenseElement, "maxNetworkStations" ) );
                int maxCidKeys = Integer.parseInt( getNamedElementTextValue( licenseElement, "maxCidKeys" ) );
                int maxUsers = Integer.parseInt( getNamedElementTextValue( licenseElement, "maxUsers" ) );
                // featureSet is a bit mask of options. For example, 5 (binary 101) sets 0x1 and
                // 0x4, which gives an enforced driver limit and custom reports, while every other
                // flag stays false. Bits above 0x100 are not read here, but the raw value still
                // feeds the signature.
                int featureSet = Integer.parseInt( getNamedElementTextValue( licenseElement, "featureSet" ) );
                boolean enforceDriverLimit = ( featureSet & 0x1 ) == 0x1; // 001
                boolean enforceUserLimit = ( featureSet & 0x2 ) == 0x2; // 010
                boolean customReportsEnabled = ( featureSet & 0x4 ) == 0x4; // 100
                boolean additionalDirectoriesEnabled = ( featureSet & 0x8 ) == 0x8; // 1000
                boolean isEvaluation = ( featureSet & 0x10 ) == 0x10; //10000
                boolean isResellable = ( featureSet & 0x20 ) == 0x20; //100000
                boolean isApiOnly = ( featureSet & 0x40 ) == 0x40; //1000000
                boolean isConcurrent = ( featureSet & 0x80 ) == 0x80; //10000000
                boolean isAws = (featureSet & 0x100) == 0x100; //100000000
                
                
                // licensedProducts is a mask indexed by product id: if bit n is set, the product
                // whose getProductId is n is licensed. For example, 6 (binary 110) selects ids 1
                // and 2.
                int licensedProductsSet = Integer.parseInt( getNamedElementTextValue( licenseElement, "licensedProducts" ) );
                
                // Keyed by product id so that the productDetails loop can look up each product
                // from its id attribute.
                Map<Byte, LicensedProducts> idProductMap = new HashMap<>( LicensedProducts.values().length );
                
                for( LicensedProducts product : LicensedProducts.values() ) {                    
                    // The parentheses matter: == binds tighter than & in Java, so the mask has to
                    // be applied before the comparison.
                    if( ( licensedProductsSet & 1 << product.getProductId() ) == 1 << product.getProductId() ) {
                        if( getLog().isDebugEnabled() ) {
                            getLog().debug( "Found product " + product );                            
                        }
                        
                        idProductMap.put( product.getProductId(), product );
                    }
                }
                
                //
                // Check for product v2 options
                //
                NodeList elementList = licenseElement.getElementsByTagName( "productDetails" );
                // Only the first productDetails element is read. Its presence alone turns on the
                // second signature check, even if it contains no product entries.
                boolean checkV2Signature = false;
                Map<LicensedProducts, Date> productExpirationDates =  new HashMap<>( LicensedProducts.values().length );
                Map<LicensedProducts, Integer> productMachineLimits =  new HashMap<>( LicensedProducts.values().length );
                
                if( elementList.getLength() > 0 )  {
                    checkV2Signature = true;
                    Element overridesElement = (Element)elementList.item( 0 );
                    elementList = overridesElement.getElementsByTagName( "product" );
                    
                    Element productElement = null;
                    LicensedProducts product = null;
                    
                    // Each product entry must name an id whose bit is set in licensedProducts, or
                    // the license is rejected. Both attributes are optional. getAttribute returns
                    // an empty string when an attribute is absent, isNotBlank skips it, and that
                    // product then gets no entry in the map.
                    for( int i = 0; i < elementList.getLength(); i++ ) {
                        productElement = (Element)elementList.item( i );
                        byte productId = Byte.parseByte( productElement.getAttribute( "id" ) );
                        product = idProductMap.get( productId );
                        
                        if( product == null ) {
                            throw new IllegalArgumentException( INVALID_LICENSE_ERROR_MESSAGE );
                        }
                        
                        String attrValue = productElement.getAttribute( "expiresAt" );
                        
                        if( getLog().isDebugEnabled() ) {
                            getLog().debug( "Product " + product + ": expiration = "  + attrValue );
                        }
                        
                        if( StringUtils.isNotBlank( attrValue ) ) {
                            // expiresAt is in seconds since the epoch; multiplying by 1000 gives
                            // the milliseconds that Date expects, so 60 becomes 60000.
                            productExpirationDates.put( product, new Date( Long.parseLong( attrValue ) * 1000 )  );
                        }
                        
                        attrValue = productElement.getAttribute( "maxMachines" );
                        
                        if( getLog().isDebugEnabled() ) {
                            getLog().debug( "Product " + product + ": machine limit = "  + attrValue );
                        }
                        
                        if( StringUtils.isNotBlank( attrValue ) ) {
                            productMachineLimits.put( product, Integer.parseInt( attrValue )  );
                        }
                        
                    }
                    
                }

                // The license end date is required and is read in seconds; it is converted to
                // milliseconds only when the License is built.
                Long expiresAt = Long.parseLong( getNamedElementTextValue( licenseElement, "expiresAt" ) );
                
                Element supportExpiresAtEl = getNamedElement( licenseElement, "supportExpiresAt", false );
                // -1 marks a missing supportExpiresAt element. Only values above zero later become
                // a support end date, but the raw value, including -1, is still part of the signed
                // bytes.
                Long supportExpiresAt = -1L;
                
                if ( supportExpiresAtEl != null ) {
                    supportExpiresAt = Long.parseLong( supportExpiresAtEl.getTextContent() );
                }
                
                Element activationCodeEl = getNamedElement( licenseElement, "activationCode", false );
                // Optional. It stays null when the element is absent and is passed as is into the
                // signing bytes and the License.
                String activationCode = activationCodeEl != null ? activationCodeEl.getTextContent() : null;
                
                // Check activation code matches appliance activation code, if present
                // The check can be ignored if within the legacy license grace period                
                if( StringUtils.isNotEmpty( activationCode ) && isHub() ) {
                    String portalActivationCode = portal.getActivationCode();
                    
                    if( getLog().isTraceEnabled() ) {
                        getLog().trace( "License activation code {}, appliance activation code {}, legacy license date {}", 
                                        activationCode, 
                                        portalActivationCode, 
                                        portal.getLegacyLicenseDate() );
                    }
                    
                    if( StringUtil.equals( activationCode, portalActivationCode ) == false ) {
                        if( portal.getLegacyLicenseDate() == null || 
                            portal.getLegacyLicenseDate().before( new Date() ) ) {                                                    
                            getLog().warn( "Activation code mismatch" );                       
                            throw new IllegalArgumentException( INVALID_LICENSE_ERROR_MESSAGE ); 
                        } else {
                            getLog().warn( "Activation code mismatch but within grace period.  Legacy license expiration date: {}", 
                                           portal.getLegacyLicenseDate() );
                        }
                    }
                    
                }

                // This runs after the activation code test, so a code mismatch is rejected before
                // any signature work is done.
                String signatureString = getNamedElementTextValue( licenseElement, "signature" );
                
                byte[] signature = Base64.decode( signatureString.getBytes() );
                // The first signature covers the core fields only, including the raw featureSet
                // and licensedProducts masks, so changing any of them makes verification fail.
                byte[] signingBytes = getLicenceV2Util().generateSigningBytesV1( organization,
                                                                               contactName,
                                                                               contactEmail,
                                                                               contactNumber,
                                                                               maxNumStations,
                                                                               maxCidKeys,
                                                                               maxUsers,
                                                                               featureSet,
                                                                               licensedProductsSet,
                                                                               expiresAt,
                                                                               supportExpiresAt, 
                                                                               activationCode );

                // Verified with the public key of the certificate returned by getSigningCa, using
                // SHA1withRSA.
                if( !SecurityUtil.verifySignature( signingBytes,
                                                   signature,
                                                   getSigningCa().getPublicKey(),
                                                   "SHA1withRSA" ) ) {
                    throw new IllegalArgumentException( INVALID_LICENSE_ERROR_MESSAGE );
                }
                
                //
                // Check v2 signature if new elements present
                //
                if( checkV2Signature ) {
                    // When productDetails is present, a signatureV2 element becomes required. It
                    // covers the licensed products together with the per-product expiry and
                    // machine limit maps collected above.
                    signatureString = getNamedElementTextValue( licenseElement, "signatureV2" );
                    signature = Base64.decode( signatureString.getBytes() );

                    signingBytes = getLicenceV2Util().generateSigningBytesV2( idProductMap.values().toArray( new LicensedProducts[0] ),
                                                                                productExpirationDates,
                                                                                productMachineLimits );

                    if( !SecurityUtil.verifySignature( signingBytes,
                                                       signature,
                                                       getSigningCa().getPublicKey(),
                                                       "SHA1withRSA" ) ) {
                        throw new IllegalArgumentException( INVALID_LICENSE_ERROR_MESSAGE );
                    }
                }

                // Reached only after every check has passed.
                license = new License();

                license.setOrganization( organization );
                license.setContactEmail( contactEmail );
                license.setContactName( contactName );
                license.setContactNumber( contactNumber );
                license.setMaximumNumberOfGateways( maxNumStations );
                license.setMaximumNumberOfDrivers( maxCidKeys );
                license.setMaximumNumberOfUsers( maxUsers );
                license.setDriverLimitEnforced( enforceDriverLimit );
                license.setUserLimitEnforced( enforceUserLimit );
                license.setCustomReportsAllowed( customReportsEnabled );
                license.setAdditionalDirectoriesAllowed( additionalDirectoriesEnabled );
                license.setEvaluation( isEvaluation );
                license.setResellable( isResellable );
                license.setApiOnly( isApiOnly );
                license.setConcurrent( isConcurrent );
                license.setAwsMarketplace( isAws );

                // Seconds times 1000 gives the millisecond Date value.
                license.setEndDate( new Date( expiresAt * 1000L ) );
                license.setActivationCode( activationCode ); // nullable
                
                // A support date of zero or below, including the missing-element default, leaves
                // the support end date unset.
                if( supportExpiresAt > 0 ) {
                    license.setSupportEndDate( new Date( supportExpiresAt * 1000L ) );
                }
                
                license.setProductExpirationDates( productExpirationDates );
                license.setProductMachineLimits( productMachineLimits );
                license.setLicensedProducts( new HashSet<>( idProductMap.values() ) );

                // The activation code doubles as the license id, so a license without an
                // activation code gets a null id.
                license.setId( activationCode );

            } catch( Exception e ) {
                getLog().error( "Failed to parse license XML", e );
                throw new DataAccessResourceFailureException( "Failed to parse license xml", e );
            }
        }

        return( license );
    }

    /**
     * Supplies the stored Base64 license string to getLicenseImpl; a null or empty result makes
     * parseLicense return null.
     */
    protected abstract String getLicenseXml() throws DataAccessException;

    /**
     * Loads and parses the license on every call; this class keeps no cached copy.
     */
    @Override
    protected License getLicenseImpl( Portal portal )
        throws DataAccessException
    {
        return parseLicense( getLicenseXml(), portal );
    }
}
