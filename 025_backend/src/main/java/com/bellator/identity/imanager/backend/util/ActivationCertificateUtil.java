/*
 * Builds the text block that pairs an Identity Manager with its activation certificate: a SOAP_URI
 * line, an optional SID line and the certificate text, joined by the platform line separator.
 * getCertificateString assembles the block from getSoapUrl, getSidString and getCertificate.
 * getCertificateForDriver is the public form, using the portal's invite URL and no SID. main loads
 * a Spring context, reads the portal inside a transaction and prints the block to standard output.
 */
package com.bellator.identity.imanager.backend.util;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.security.CertUtil;
import com.bellator.identity.common.backend.util.SpringUtil;
import com.bellator.identity.common.data.Portal;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;

import java.io.IOException;
import java.security.cert.X509Certificate;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * A utility class for representing the Identity Manager activation certificate,
 * together with its SOAP URL and SID, as a string in a consistent format.
 */
public final class ActivationCertificateUtil extends LoggingObject {
    private static final String MGR_LOCATION_TOKEN = "%%INVITE_URL%%";
    private static final String SOAP_URI_TEMPLATE = "SOAP_URI: https://" + MGR_LOCATION_TOKEN +
            "/axis/services/IHostRegistrationService";
    private static final String SID_TOKEN = "%%SID%%";
    private static final String SID_TEMPLATE = "SID: " + SID_TOKEN;


    public String getCertificate(Portal portal) {
        String retVal = null;

        // Returns null when the portal has no activation certificate, or when encoding fails with
        // IOException, which is logged rather than thrown.
        X509Certificate cert = portal.getActivationCertificate();
        if ( cert != null ) {
            try {
                retVal = CertUtil.encodeCertificate(cert);
                // Each " CERT" is briefly joined with an underscore so the whitespace rewrite on
                // the next line does not split it, and is then restored. Every other run of
                // whitespace becomes a single platform line separator.
                retVal = retVal.replaceAll(" CERT", "_CERT");
                retVal = retVal.replaceAll("\\s+", System.getProperty("line.separator"));
                retVal = retVal.replaceAll("_CERT", " CERT");
            }
            catch (IOException cee) {
                error("Error creating certificate string for display", cee);
            }
        }

        return retVal;
    }

    public String getSidString(int sid) {
        // Example: sid 42 gives "SID: 42".
        return SID_TEMPLATE.replaceAll(SID_TOKEN, Integer.toString(sid));
    }

    public String getSoapUrl(Portal portal ) {
        String retVal;

        if ( portal != null && portal.getInviteUrl() != null )  {
            retVal = SOAP_URI_TEMPLATE.replaceAll(MGR_LOCATION_TOKEN, portal.getInviteUrl());
        }
        else {
            retVal = SOAP_URI_TEMPLATE.replaceAll(MGR_LOCATION_TOKEN, "127.0.0.1");
        }

        return retVal;
    }

    String getCertificateString(final Portal portal, boolean isPortal, int sid) {
        // Passing null when isPortal is true forces the loopback SOAP URL. A negative sid leaves
        // out the SID line, as getCertificateForDriver does by passing -1.
        final StringBuffer strbf = new StringBuffer(getSoapUrl(isPortal ? null : portal ));

        if ( sid >= 0 ) {
            strbf.append(System.getProperty("line.separator"));
            strbf.append(getSidString(sid));
        }
        strbf.append(System.getProperty("line.separator"));
        strbf.append(getCertificate(portal));

        return strbf.toString();
    }

    public String getCertificateForDriver(final Portal portal) {
        return getCertificateString(portal, false, -1);
    }

    public static final void main(String[] args) throws Exception {
        // Arguments are the Spring XML file list (required), then an optional flag that is true
        // only for the text "true" in any letter case, then an optional SID. Omitted values
        // default to false and -1.
        final boolean isPortal = args.length > 1 ? new Boolean(args[1]).booleanValue() : false;
        final int sid = args.length > 2 ? Integer.parseInt(args[2]) : -1;
        final BeanFactory factory = SpringUtil.createBeanFactoryFromXmlFiles(args[0]);
        final TransactionTemplate tt = new TransactionTemplate();

        tt.setTransactionManager((PlatformTransactionManager) factory.getBean("transactionManager"));
        tt.execute(
                new TransactionCallback() {
                    @Override
                    public Object doInTransaction(TransactionStatus status) {
                        PortalDao portalDao = (PortalDao) factory.getBean("portalDao");
                        Portal portal = portalDao.getPortal();
                        // The loaded context must define beans named "transactionManager" and
                        // "portalDao". With no portal row, this exception aborts the transaction
                        // and the program.
                        if (portal == null) {
                            throw new IllegalStateException("No I-Manager entry found in the database");
                        }
                        if (portal != null) {
                            System.out.println(new ActivationCertificateUtil().getCertificateString(portal, isPortal, sid));
                        }

                        return null;
                    }
                }
        );

    }
}
