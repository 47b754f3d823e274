/*
 * Base license DAO that holds the injected collaborators and the shared flow for installing and
 * reading licenses, generic over the raw license form T. updateLicense decodes the string through
 * the subclass, parses and fills a License, and hands the raw form to saveLicense. saveLicense
 * stores it, may clear concurrency violations, and updates and saves the portal; updateLicense
 * then logs a summary record and can write an XML summary file. getLicense asks the subclass for
 * the current License and fills in per-product defaults; hasLicenseExpired and saveLicense rely on
 * it. getSigningCa loads the CA certificate from a classpath resource or a URL.
 */
package com.bellator.identity.imanager.backend.dao.impl;

import com.liquidwarelabs.objectbase.AbstractLoggingObject;
import com.bellator.common.security.CertUtil;
import com.bellator.common.util.FileUtil;
import com.bellator.common.util.XMLUtil;
import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.backend.dao.SystemConfigurationDao;
import com.bellator.identity.common.data.DataObjectFactory;
import com.bellator.identity.common.data.IdentityOption;
import com.bellator.identity.common.data.License;
import com.bellator.identity.common.data.LicenseRequestInfo;
import com.bellator.identity.common.data.LicensedProducts;
import com.bellator.identity.common.data.LogRecord;
import com.bellator.identity.common.data.Portal;
import com.bellator.identity.imanager.backend.dao.data.LicenseDao;
import com.bellator.identity.imanager.backend.dao.data.LogRecordDao;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;
import com.bellator.identity.imanager.backend.util.DateUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class AbstractLicenseDaoImpl<T>
    extends AbstractLoggingObject
        implements LicenseDao
{
    /**
     * Text values written into the XML license file's type and product elements.
     */
    private static final String PERPETUAL_TYPE_STRING =
        "Perpetual";
    private static final String EVALUATION_TYPE_STRING =
        "Evaluation";
    private static final String STANDARD_VERSION_STRING =
        "Standard";
    private static final String PROFESSIONAL_VERSION_STRING =
        "Professional";
    /**
     * Month/day/year format used only for the XML expire element.
     */
    private static final SimpleDateFormat LICENSE_EXPIRE_DATE_FORMAT =
        new SimpleDateFormat("MM/dd/yyyy");

    /**
     * Together with xmlLicensePath, this decides whether updateLicense writes the XML summary and
     * where it goes.
     */
    private boolean writeXmlLicense;
    private String xmlLicensePath;
    private LogRecordDao logRecordDao;
    private DataObjectFactory dataObjectFactory;
    private DateUtil dateUtil;
    private String caCertLocation;
    private PortalDao portalDao;
    private SystemConfigurationDao systemConfigurationDao;

    public SystemConfigurationDao getSystemConfigurationDao()
    {
        return systemConfigurationDao;
    }

    public void setSystemConfigurationDao(
        SystemConfigurationDao systemConfigurationDao)
    {
        this.systemConfigurationDao = systemConfigurationDao;
    }

    public PortalDao getPortalDao()
    {
        return portalDao;
    }

    public void setPortalDao(
        PortalDao portalDao)
    {
        this.portalDao = portalDao;
    }

    public String getCaCertLocation()
    {
        return caCertLocation;
    }

    public void setCaCertLocation(
        String caCertLocation)
    {
        this.caCertLocation = caCertLocation;
    }

    public DateUtil getDateUtil()
    {
        return dateUtil;
    }

    public void setDateUtil(
        DateUtil dateUtil)
    {
        this.dateUtil = dateUtil;
    }

    public boolean isWriteXmlLicense()
    {
        return writeXmlLicense;
    }

    public void setWriteXmlLicense(
        boolean writeXmlLicense)
    {
        this.writeXmlLicense = writeXmlLicense;
    }

    public DataObjectFactory getDataObjectFactory()
    {
        return dataObjectFactory;
    }

    public void setDataObjectFactory(
        DataObjectFactory dataObjectFactory)
    {
        this.dataObjectFactory = dataObjectFactory;
    }

    public LogRecordDao getLogRecordDao()
    {
        return logRecordDao;
    }

    public void setLogRecordDao(
        LogRecordDao logRecordDao)
    {
        this.logRecordDao = logRecordDao;
    }

    public String getXmlLicensePath()
    {
        return xmlLicensePath;
    }

    public void setXmlLicensePath(
        String xmlLicensePath)
    {
        this.xmlLicensePath = xmlLicensePath;
    }

    @Override
    public boolean hasLicenseBeenRequested()
            throws DataAccessException
    {
        // Depends on the subclass overriding getLicenseRequest; with the version in this class,
        // the call throws UnsupportedOperationException.
        return getLicenseRequest() != null;
    }

    @Override
    public boolean hasLicenseExpired()
            throws DataAccessException
    {
         // True only strictly after the end date; a failure in getLicense propagates.
         return new Date().compareTo(getLicense().getEndDate()) > 0;
    }

    private String formatDateLocalTime(
        Date date)
    {
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

        return getDateUtil().formatDateInLocalTime(
            date, dateFormat, timeFormat, "{0} {1}");
    }

    /**
     * Reads the certificate again on every call; nothing is cached.
     */
    protected X509Certificate getSigningCa()
        throws DataAccessException
    {
        X509Certificate ca = null;
        InputStream is = null;

        try
        {
            URI uri = new URI(getCaCertLocation());

            // A classpath scheme resolves the URI path through the context class loader, and any
            // other scheme is opened as a URL. A location without a scheme makes getScheme return
            // null, and the resulting exception is wrapped like every other failure.
            if (uri.getScheme().equals("classpath"))
            {
                is = Thread.currentThread().getContextClassLoader().
                         getResourceAsStream(uri.getPath());
            }
            else
            {
                is = uri.toURL().openStream();
            }

            ca = CertUtil.decodeCertificate(is);
        }
        catch (Exception e)
        {
            throw new DataAccessResourceFailureException(
                "Failed to get signing public key", e);
        }
        finally
        {
            // The stream is closed whether decoding succeeded or failed; a failure to close is
            // only logged as a warning.
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    getLog().warn("Failed to close input stream", e);
                }
            }
        }

        return ca;
    }

    /**
     * Builds one log message listing each licensed product with its expiry, driver limit and, for
     * diagnostics, the gateway and user maxima, for example "X (expires d t, max drivers 50)".
     * Both maps need an entry for every product, which fillLicense provides. Products appear in
     * the order of the set's iterator.
     */
    private void logLicenseChange(
        License license)
    {
        LogRecord logRecord = getDataObjectFactory().createLogRecord();

        logRecord.setLevel(3);
        logRecord.setType(0);

        StringBuffer productBuf = new StringBuffer();

        LicensedProducts[] products =
            license.getLicensedProducts().toArray(new LicensedProducts[0]);

        for (int i = 0; i < products.length; i++)
        {
            if (i > 0)
            {
                productBuf.append(", ");
            }

            productBuf.append(products[i]);
            productBuf.append(" (");
            productBuf.append("expires " + getDateUtil().formatDateInLocalTime(
                    license.getProductExpirationDates().get(products[i]),
                    DateFormat.getDateInstance(DateFormat.SHORT),
                    DateFormat.getTimeInstance(DateFormat.SHORT),
                    "{0} {1}"));

            productBuf.append(MessageFormat.format(
                ", max drivers {0,number}",
                license.getProductMachineLimits().get(products[i])));

            if (products[i] == LicensedProducts.STRATUSPHERE_DIAGNOSTICS)
            {
                productBuf.append(MessageFormat.format(
                    ", max stations {0, number}",
                    license.getMaximumNumberOfGateways()));

                productBuf.append(MessageFormat.format(
                    ", max users {0, number}",
                    license.getMaximumNumberOfUsers()));
            }

            productBuf.append(")");
        }

        logRecord.setMessage("License updated.   " + productBuf);

        getLogRecordDao().save(logRecord);
    }

    protected abstract void saveLicenseImpl(
        Portal portal, T license)
            throws DataAccessException;

    protected abstract void clearLicenseViolations()
            throws DataAccessException;

    protected final void saveLicense(
        T cert)
            throws DataAccessException
    {
        // The existing license is read first so that it is captured before saveLicenseImpl
        // replaces it. If reading fails, that is only a warning, and violation clearing is then
        // skipped.
        License existingLicense = null;

        try
        {
            existingLicense = getLicense();
        }
        catch (Exception e)
        {
            getLog().warn("Failed to get current license", e);
        }

        Portal portal = getPortalDao().getPortal();
        // Parsed again here even though updateLicense has already parsed it, because this method
        // takes only the raw form.
        License newLicense = parseLicense(cert, portal);

        saveLicenseImpl(portal, cert);

        // clear any license violation enforcements if new license has no concurrency
        // limits or allows more users
        if (existingLicense != null && existingLicense.isConcurrent() &&
            (!newLicense.isConcurrent() ||
             (newLicense.getMaximumNumberOfUsers() >
              existingLicense.getMaximumNumberOfUsers())))
        {
            clearLicenseViolations();
        }

        // The portal fetched above is changed only for marketplace licenses, but it is saved in
        // every case.
        if (newLicense.isAwsMarketplace())
        {
            portal.setLastAwsBillingTime(System.currentTimeMillis());
            portal.setDefaultIHostConfig(
                IdentityOption.ONLY_COLLECT_STATS_DURING_LOGINS.
                    set(portal.getDefaultIHostConfig()));

            portal.setDefaultCidMaxUploadCount(2);
            portal.setDefaultCidRetentionPeriodDays(1);
        }

        getPortalDao().save(portal);
    }

    protected abstract T decodeLicense(
        String licenseString,
        boolean encrypted,
        boolean verifySource)
            throws DataAccessException;

    protected abstract License parseLicense(
        T cert,
        Portal portal)
            throws DataAccessException;

    protected boolean isHub()
            throws ServiceException
    {
        return getSystemConfigurationDao().getApplianceConfiguration().isManager();
    }

    @Override
    public void updateLicense(
        String licenseString,
        boolean encrypted,
        boolean verifySource)
            throws DataAccessException
    {
        try
        {
            // The steps run in order: decode, parse and fill, save, log, then optionally write
            // XML. Any exception, including one from logging or XML writing after the license is
            // already saved, is rethrown as DataAccessResourceFailureException, so a reported
            // failure does not mean nothing was stored.
            T decodedLicense = decodeLicense(licenseString, encrypted, verifySource);
            Portal portal = getPortalDao().getPortal();
            License license = parseLicense(decodedLicense, portal);
            // Filling before logLicenseChange is required, because the log message reads both
            // per-product maps for every licensed product.
            fillLicense(license);

            saveLicense(decodedLicense);

            logLicenseChange(license);

            //write the license out as an XML file if configured
            if (isWriteXmlLicense())
            {
                writeXmlLicense(license);
            }
        }
        catch (Exception e)
        {
            throw new DataAccessResourceFailureException(
                "Failed to set license", e);
        }
    }

    /**
     * Builds a flat document with name, seats, type, product and expire elements and writes it to
     * xmlLicensePath, with bytes in the platform default charset.
     */
    private void writeXmlLicense(
        License license)
            throws ParserConfigurationException,
                   TransformerException,
                   IOException
    {
        File xmlLicenseFile = new File(getXmlLicensePath());
        Element curElement = null;

        // Create the document.
        Document doc = XMLUtil.createDocument("license");

        // Fill in the contact name (organization).
        curElement = doc.createElement("name");
        curElement.setTextContent(license.getOrganization());
        doc.getDocumentElement().appendChild(curElement);

        // Fill in the seats (maximum drivers).
        curElement = doc.createElement("seats");
        curElement.setTextContent(Integer.toString(license.getMaximumNumberOfDrivers()));
        doc.getDocumentElement().appendChild(curElement);

        // Fill in the type (perpetual, evaluation).
        curElement = doc.createElement("type");
        curElement.setTextContent(license.isEvaluation() ? EVALUATION_TYPE_STRING :
                                                           PERPETUAL_TYPE_STRING);
        doc.getDocumentElement().appendChild(curElement);

        // Fill in the version (standard, professional).
        curElement = doc.createElement("product");
        // Professional only when PROFILE_UNITY_PRO is in the set; a null set or any other mix of
        // products gives Standard.
        curElement.setTextContent(
            (license.getLicensedProducts() != null &&
                license.getLicensedProducts().contains(LicensedProducts.PROFILE_UNITY_PRO)) ?
                    PROFESSIONAL_VERSION_STRING : STANDARD_VERSION_STRING);
        doc.getDocumentElement().appendChild(curElement);

        // Fill in the expiration date.
        curElement = doc.createElement("expire");
        curElement.setTextContent(LICENSE_EXPIRE_DATE_FORMAT.format(license.getEndDate()));
        doc.getDocumentElement().appendChild(curElement);

        // Write the file to disk.
        FileUtil.writeFile(xmlLicenseFile, XMLUtil.toString(doc).getBytes());
    }

    @Override
    public String generateLicenseRequest(
        LicenseRequestInfo licenseRequestInfo)
            throws DataAccessException
    {
        // Refused by default; the certificate subclass overrides this method and getLicenseRequest
        // with real implementations.
        throw new UnsupportedOperationException("License requests are deprecated");
    }

    @Override
    public String getLicenseRequest()
            throws DataAccessException
    {
        throw new UnsupportedOperationException("License requests are deprecated");
    }

    protected abstract License getLicenseImpl(
            Portal portal)
            throws DataAccessException;

    /**
     * Creates any missing map, then gives each licensed product without an entry the license end
     * date as its expiry and the maximum number of drivers as its machine limit. Entries already
     * present are kept. Example: with max drivers 25 and products A and B, where the limit map
     * already holds A→10, B gets 25 and A stays at 10.
     */
    protected void fillLicense(
        License license)
    {
        if (license != null)
        {
            if (license.getProductExpirationDates() == null)
            {
                license.setProductExpirationDates(new HashMap<LicensedProducts, Date>());
            }

            if (license.getProductMachineLimits() == null)
            {
                license.setProductMachineLimits(new HashMap<LicensedProducts, Integer>());
            }

            for (LicensedProducts product : license.getLicensedProducts())
            {
                if (!license.getProductExpirationDates().containsKey(product))
                {
                    license.getProductExpirationDates().put(product, license.getEndDate());
                }

                if (!license.getProductMachineLimits().containsKey(product))
                {
                    license.getProductMachineLimits().put(
                        product, license.getMaximumNumberOfDrivers());
                }
            }
        }
    }

    @Override
    public final License getLicense()
            throws DataAccessException
    {
        // Being final means every read goes through fillLicense, so callers always get both
        // per-product maps filled in.
        License license = getLicenseImpl(getPortalDao().getPortal());
        fillLicense(license);

        return license;
    }
}
