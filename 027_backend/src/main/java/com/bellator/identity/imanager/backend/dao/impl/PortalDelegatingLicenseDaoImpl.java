/*
 * Puts two license stores behind LicenseDao and picks one on each call. When the portal holds a
 * license string, the XML store answers; otherwise the certificate store does. getLicense goes
 * through a one-entry cache whose loader makes the same choice, so a parsed license is reused for
 * up to one minute. updateLicense always writes through the XML store and then empties the cache.
 * The next getLicense therefore reloads and, now that a license string exists, uses the XML store.
 */
package com.bellator.identity.imanager.backend.dao.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.bellator.common.logging.LoggingObject;
import com.bellator.identity.common.data.License;
import com.bellator.identity.common.data.LicenseConcurrencyStatus;
import com.bellator.identity.common.data.LicenseRequestInfo;
import com.bellator.identity.imanager.backend.dao.data.LicenseDao;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;

public class PortalDelegatingLicenseDaoImpl extends LoggingObject implements LicenseDao {
    private PortalXmlLicenseDaoImpl portalXmlLicenseDao;
    private PortalCertificateLicenseDaoImpl portalCertificateLicenseDao;
    private PortalDao portalDao;
    /**
     * Only the key Boolean.TRUE is used, so the cache holds at most one license. Entries expire
     * one minute after loading, which bounds how stale the license can be when the portal changes
     * without updateLicense.
     */
    private final LoadingCache<Boolean, License> licenseCache =
            CacheBuilder.newBuilder()
                        .expireAfterWrite( 1, TimeUnit.MINUTES )
                        .build(
                            new CacheLoader<Boolean, License>() {
                                @Override
                                public License load( Boolean key ) throws Exception {
                                    return getLicenseDao().getLicense();
                                }
                            } );

    public PortalDelegatingLicenseDaoImpl() {
    }

    public PortalDao getPortalDao() {
        return portalDao;
    }

    public void setPortalDao( PortalDao portalDao ) {
        this.portalDao = portalDao;
    }

    public PortalXmlLicenseDaoImpl getPortalXmlLicenseDao() {
        return portalXmlLicenseDao;
    }

    public void setPortalXmlLicenseDao( PortalXmlLicenseDaoImpl portalXmlLicenseDao ) {
        this.portalXmlLicenseDao = portalXmlLicenseDao;
    }

    public PortalCertificateLicenseDaoImpl getPortalCertificateLicenseDao() {
        return portalCertificateLicenseDao;
    }

    public void setPortalCertificateLicenseDao( PortalCertificateLicenseDaoImpl portalCertificateLicenseDao ) {
        this.portalCertificateLicenseDao = portalCertificateLicenseDao;
    }

    /**
     * The choice is made again on every call by reading the portal, so it follows the stored data
     * without any flag in this class.
     */
    private LicenseDao getLicenseDao() {
        return getPortalDao().getPortal().getLicenseString() != null ?
               getPortalXmlLicenseDao() :
               getPortalCertificateLicenseDao();
    }

    @Override
    public String generateLicenseRequest( LicenseRequestInfo licenseRequest )
        throws DataAccessException
    {
        return getLicenseDao().generateLicenseRequest( licenseRequest );
    }

    @Override
    public License getLicense() throws DataAccessException {
        try {
            // On a miss or after expiry, the loader runs and its result is stored; checked
            // exceptions thrown by the loader arrive wrapped in ExecutionException.
            return licenseCache.get( Boolean.TRUE );
        } catch( ExecutionException e ) {
            throw new DataAccessResourceFailureException( "Failed to fetch license", e );
        }
    }

    @Override
    public String getLicenseRequest() throws DataAccessException {
        return getLicenseDao().getLicenseRequest();
    }

    @Override
    public LicenseConcurrencyStatus getLicenseConcurrencyStatus() throws DataAccessException {
        return getLicenseDao().getLicenseConcurrencyStatus();
    }
    
    @Override
    public boolean hasLicenseBeenRequested() throws DataAccessException {
        return getLicenseDao().hasLicenseBeenRequested();
    }

    @Override
    public boolean hasLicenseExpired() throws DataAccessException {
        return getLicenseDao().hasLicenseExpired();
    }

    @Override
    public void updateLicense( String license, boolean encrypted, boolean verifySource )
        throws DataAccessException {
        // Store the new license and drop the cached one together
        synchronized( this ) {
            // The write always goes to the XML store, whichever store getLicenseDao would pick.
            // Invalidating afterwards makes the next read load the new license instead of the
            // cached one.
            getPortalXmlLicenseDao().updateLicense( license, encrypted, verifySource );
            licenseCache.invalidate( Boolean.TRUE );
        }
    }
}
