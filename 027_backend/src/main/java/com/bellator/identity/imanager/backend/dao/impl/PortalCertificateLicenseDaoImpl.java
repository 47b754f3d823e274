/*
 * Keeps the certificate form of a license on the portal record. The activation certificate, its
 * private key and the pending certification request are all read from the portal that getPortalDao
 * returns.
 */
package com.bellator.identity.imanager.backend.dao.impl;

import com.bellator.identity.common.data.License;
import com.bellator.identity.common.data.Portal;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.springframework.dao.DataAccessException;

public class PortalCertificateLicenseDaoImpl extends AbstractCertificateLicenseDaoImpl {
    public PortalCertificateLicenseDaoImpl() {
    }

    @Override
    protected X509Certificate getLicenseCertificate() throws DataAccessException {
        return getPortalDao().getPortal().getActivationCertificate();
    }

    @Override
    protected PrivateKey getPrivateKey() throws DataAccessException {
        return getPortalDao().getPortal().getActivationKey();
    }

    /**
     * Only sets the certificate on the portal passed in. Unlike saveCertificateRequest, it calls
     * no save, so storing the portal is left to the caller.
     */
    @Override
    protected void saveLicenseImpl( Portal portal, X509Certificate license )
        throws DataAccessException
    {
        portal.setActivationCertificate( license );
    }

    @Override
    protected PKCS10CertificationRequest getCertificateRequest()
        throws DataAccessException
    {
        return getPortalDao().getPortal().getActivationRequest();
    }

    @Override
    protected void saveCertificateRequest( PKCS10CertificationRequest certRequest )
        throws DataAccessException
    {
        // Fetches the current portal, attaches the request, and persists the portal through the
        // portal DAO.
        Portal portal = getPortalDao().getPortal();

        portal.setActivationRequest( certRequest );

        getPortalDao().save( portal );
    }

    /**
     * Adds nothing of its own; fillLicense only defers to the parent.
     */
    public abstract static class AbstractJdbcLicenseDaoImpl<T> extends AbstractLicenseDaoImpl<T> {
        public AbstractJdbcLicenseDaoImpl() {
        }

        @Override
        protected void fillLicense( License license ) {
            super.fillLicense( license );
        }
    }
}
