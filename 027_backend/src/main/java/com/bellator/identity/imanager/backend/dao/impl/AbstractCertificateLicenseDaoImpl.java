/*
 * Turns X.509 license certificates into License objects and builds PKCS#10 license requests for
 * them. Subclasses supply the installed certificate, its private key and storage for requests.
 * generateLicenseRequest pairs the certificate's public key with that private key, signs a
 * SHA256withRSA request, saves it, and returns it encrypted with the signing CA's public key.
 * decodeLicense can decrypt an incoming license string with the private key, decodes the
 * certificate and can check that the CA from getSigningCa signed it. parseLicense then copies the
 * validity dates, subject fields and custom extensions into a License, using defaults where an
 * extension is absent.
 */
package com.bellator.identity.imanager.backend.dao.impl;

import com.bellator.common.security.CertUtil;
import com.bellator.common.security.SecurityUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.License;
import com.bellator.identity.common.data.LicenseRequestInfo;
import com.bellator.identity.common.data.LicensedProducts;
import com.bellator.identity.common.data.Portal;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;

/**
 * Fixes the generic license form to X509Certificate, so the certificate returned by decodeLicense
 * is what the base class later hands to parseLicense and saveLicenseImpl.
 */
public abstract class
    AbstractCertificateLicenseDaoImpl
    extends AbstractJdbcLicenseDaoImpl<X509Certificate>
{
    /**
     * The certificate currently installed: its public key goes into every request key pair, and
     * getLicenseImpl parses it into the License callers see.
     */
    protected abstract X509Certificate getLicenseCertificate()
            throws DataAccessException;

    /**
     * Must match the installed certificate's public key; it signs requests through getKeyPair and
     * decrypts encrypted licenses in decodeLicense.
     */
    protected abstract PrivateKey getPrivateKey()
            throws DataAccessException;

    /**
     * Builds a new pair on each call, so both abstract getters run every time; a
     * DataAccessException from either propagates and generateLicenseRequest rewraps it.
     */
    private KeyPair getKeyPair()
    {
        return new KeyPair(
                getLicenseCertificate().getPublicKey(),
                getPrivateKey());
    }

    protected abstract void saveCertificateRequest(
            PKCS10CertificationRequest certRequest)
            throws DataAccessException;

    /**
     * Encrypts the request's DER encoding with the signing CA's public key through SecurityUtil
     * and makes a String from the result with the platform default charset. A null request gives
     * null, which is how hasLicenseBeenRequested reports false.
     */
    private String convertCertificateRequestToString(
        PKCS10CertificationRequest certRequest)
            throws BadPaddingException,
                   NoSuchAlgorithmException,
                   IllegalBlockSizeException,
                   InvalidKeyException,
                   InvalidAlgorithmParameterException,
                   NoSuchPaddingException
    {
        return certRequest != null ? new String(SecurityUtil
                .encrypt(certRequest.getEncoded(),
                         getSigningCa().getPublicKey(),
                         true).getData()) : null;
    }

    /**
     * With no contact phone defined this returns null, so the request carries no attribute set at
     * all rather than an empty one; otherwise it holds a single attribute with the phone as a
     * PrintableString.
     */
    private ASN1Set getCertificateRequestAttributes(
            LicenseRequestInfo licenseRequest)
    {
        ASN1Encodable[] attrs = null;

        if (StringUtil.defined(licenseRequest.getContactPhoneNumber()))
        {
            attrs =
                new ASN1Encodable[]
                {
                   new Attribute(License.TNT_LICENSE_CONTACT_PHONE_NUMBER_OID,
                                 new DERSet(new DERPrintableString(new String(
                                     licenseRequest.getContactPhoneNumber())))),
                };
        }

        return attrs != null ? new DERSet(attrs) : null;
    }

    /**
     * Overrides the base version, which refuses requests. Every exception from key lookup,
     * signing, saving or encryption is logged and rethrown as DataAccessResourceFailureException.
     */
    @Override
    public String generateLicenseRequest(
        LicenseRequestInfo licenseRequestInfo)
            throws DataAccessException
    {
        String licenseRequest = null;

        try
        {
            PKCS10CertificationRequest certRequest =
                CertUtil.generateCertificateRequest(
                    "SHA256withRSA",
                    licenseRequestInfo.getSubject(),
                    getCertificateRequestAttributes(licenseRequestInfo),
                    getKeyPair());

            // Saving happens before encryption, so if encryption then fails the request is already
            // stored and getLicenseRequest will try to encode it again.
            saveCertificateRequest(certRequest);
            licenseRequest = convertCertificateRequestToString(certRequest);
        }
        catch (Exception e)
        {
            getLog().error("Failed to generate license request", e);
            throw new DataAccessResourceFailureException(
                "Failed to generate license request", e);
        }

        return licenseRequest;
    }

    protected abstract PKCS10CertificationRequest getCertificateRequest()
            throws DataAccessException;

    @Override
    public License parseLicense(
        X509Certificate cert,
        Portal portal)
    {
        // A null certificate gives a null License rather than an exception; getLicense still
        // passes it to fillLicense, which ignores null.
        if (cert == null)
        {
            return null;
        }

        License license = new License();

        // dates
        license.setEndDate(cert.getNotAfter());
        license.setStartDate(cert.getNotBefore());

        try
        {
            // numbers
            BigInteger maxNumGateways =
                CertUtil.getIntegerExtension(cert, "1.3.6.1.4.1.18956.13.13");

            // A missing extension is logged and replaced by 1. intValue keeps only the low 32
            // bits, so values beyond the int range do not survive as they are.
            if (maxNumGateways == null)
            {
                getLog().warn(
                    "Could not read maximum number of gateways from license - defaulting to 1");
            }
            license.setMaximumNumberOfGateways(
                maxNumGateways != null ? maxNumGateways.intValue() : 1);

            BigInteger maxNumDrivers =
                CertUtil.getIntegerExtension(cert, "1.3.6.1.4.1.18956.13.19");
            if (maxNumDrivers == null)
            {
                getLog().warn(
                    "Could not read maximum number of drivers from license - defaulting to 1");
            }
            license.setMaximumNumberOfDrivers(maxNumDrivers != null ? maxNumDrivers.intValue() : 1);

            BigInteger maxNumUsers =
                CertUtil.getIntegerExtension(cert, "1.3.6.1.4.1.18956.13.24");
            if (maxNumUsers == null)
            {
                getLog().warn(
                    "Could not read maximum number of users from license - defaulting to 1");
            }
            license.setMaximumNumberOfUsers(maxNumUsers != null ? maxNumUsers.intValue() : 1);

            // booleans
            license.setCustomReportsAllowed(
                CertUtil.getBooleanExtension(cert, "1.3.6.1.4.1.18956.13.15"));
            license.setAdditionalDirectoriesAllowed(
                CertUtil.getBooleanExtension(cert,
                                             "1.3.6.1.4.1.18956.13.16"));


            // The subject DN is reparsed and flattened into a map; the lookups below use each
            // attribute's default symbol as key, and a DN without that attribute leaves the field
            // null.
            Map<String, String> contactInfoMap =
                CertUtil.X509NameToMap(
                    new X509Name(cert.getSubjectX500Principal().toString()));

            // strings
            license.setOrganization(
                contactInfoMap.get(X509Name.DefaultSymbols.get(X509Name.O)));
            license.setContactName(
                contactInfoMap.get(X509Name.DefaultSymbols.get(X509Name.CN)));
            license.setContactEmail(
                contactInfoMap.get(X509Name.DefaultSymbols.get(X509Name.E)));
            license.setContactNumber(
                contactInfoMap.get(X509Name.DefaultSymbols.get(X509Name.T)));

            license.setDriverLimitEnforced(
                CertUtil.getBooleanExtension(cert,
                    "1.3.6.1.4.1.18956.13.20"));

            license.setUserLimitEnforced(
                CertUtil.getBooleanExtension(cert,
                    "1.3.6.1.4.1.18956.13.25"));

            license.setEvaluation(
                CertUtil.getBooleanExtension(cert,
                    "1.3.6.1.4.1.18956.13.22"));

            license.setAwsMarketplace(
                CertUtil.getBooleanExtension(cert,
                    "1.3.6.1.4.1.18956.13.26"));

            // Resellable is true whenever the extension is absent; only a present extension can
            // make it false.
            if (cert.getExtensionValue("1.3.6.1.4.1.18956.13.23") != null)
            {
                license.setResellable(
                    CertUtil.getBooleanExtension(cert,
                        "1.3.6.1.4.1.18956.13.23"));
            }
            else
            {
                license.setResellable(true);
            }

            // Each enum value decides through isLicensed whether the integer includes it, so the
            // set holds every product that accepts the value. With the extension absent, the two
            // STRATUSPHERE products are the fallback.
            BigInteger licensedProducts =
                CertUtil.getIntegerExtension(cert, "1.3.6.1.4.1.18956.13.21");
            Set<LicensedProducts> licensedProductSet = new HashSet<LicensedProducts>();
            // The set is attached before it is filled, so the License sees the products added
            // below.
            license.setLicensedProducts(licensedProductSet);

            if (licensedProducts != null)
            {
                for (LicensedProducts product : LicensedProducts.values())
                {
                    if (product.isLicensed(licensedProducts.intValue()))
                    {
                        licensedProductSet.add(product);
                    }
                }
            }

            else
            {
                licensedProductSet.add(LicensedProducts.STRATUSPHERE_ASSESSMENT);
                licensedProductSet.add(LicensedProducts.STRATUSPHERE_DIAGNOSTICS);
            }

        }
        catch (IOException e)
        {
            // Only IOException is caught here; extension read failures become
            // DataAccessResourceFailureException after being logged.
            getLog().error("Failed to read license", e);

            throw new DataAccessResourceFailureException(
                "Failed to read license", e);
        }

        return license;
    }

    @Override
    protected License getLicenseImpl(
        Portal portal)
            throws DataAccessException
    {
        // The portal is passed through unchanged; this parseLicense does not read it.
        return parseLicense(getLicenseCertificate(), portal);
    }

    @Override
    @SuppressWarnings("all")
    protected X509Certificate decodeLicense(
        String licenseString,
        boolean encrypted,
        boolean verifySource)
            throws DataAccessException
    {
        X509Certificate cert = null;

        try
        {
            // getBytes uses the platform default charset, the same as the request encoding. When
            // encrypted is true the bytes are decrypted with getPrivateKey before being decoded as
            // a certificate.
            cert = CertUtil.decodeCertificate(
                encrypted ? SecurityUtil.decrypt(
                                licenseString.getBytes(),
                                getPrivateKey(),
                                true).getData() :
                            licenseString.getBytes());

            if (getLog().isDebugEnabled())
            {
                getLog().debug("Attempting set license with certificate: " + cert);
            }

            // The CA check runs only when verifySource is set. The exception thrown here is caught
            // by the block below, so callers see "Failed to decode license" with this one as its
            // cause.
            if (verifySource && !CertUtil.isCertificateSignedBy(cert, getSigningCa()))
            {
                throw new DataAccessResourceFailureException(
                    "License is not signed by correct authority");
            }
        }
        catch (Exception e)
        {
            getLog().error("Failed to decode license", e);

            throw new DataAccessResourceFailureException(
                "Failed to decode license", e);
        }

        return cert;
    }

    @Override
    public String getLicenseRequest()
            throws DataAccessException
    {
        String licenseRequest = null;

        try
        {
            // Rebuilds the encrypted string from the stored request on each call; a null stored
            // request gives null rather than an error.
            licenseRequest = convertCertificateRequestToString(getCertificateRequest());
        }
        catch (Exception e)
        {
            getLog().error("Failed to load license request", e);

            throw new DataAccessResourceFailureException(
                "Failed to load license request", e);
        }

        return licenseRequest;
    }
}
