package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.License;
import com.bellator.identity.common.data.LicenseConcurrencyStatus;
import com.bellator.identity.common.data.LicenseRequestInfo;

import org.springframework.dao.DataAccessException;

/**
 * The Dao interface for accessing the appliance license.
 */
public interface LicenseDao
{
    /**
     * Has the appliance license expired?.
     *
     * @return True for yes; false for no
     * @throws DataAccessException on error
     */
    public boolean hasLicenseExpired()
        throws DataAccessException;

    /**
     * Get the appliance License.
     *
     * @return @{link License} instance
     * @throws DataAccessException on error
     */
    public License getLicense()
        throws DataAccessException;

    /**
     * Generate a license request and save it in the database.
     *
     * @param requestInfo Information needed to create a license request
     * @return Generated request
     * @deprecated No longer supported by new licensing model
     */
    @Deprecated
    public String generateLicenseRequest( LicenseRequestInfo requestInfo )
        throws DataAccessException;

    /**
     * Update the appliance license.
     *
     * @param licData             License in textual format.
     * @param encrypted           <tt>true</tt> if the license text is encrypted for the appliance key.
     * @param verifySource        <tt>true</tt> to check that the license is signed by the licensing CA.
     * @throws DataAccessException on error
     */
    public void updateLicense( String licData, boolean encrypted, boolean verifySource )
        throws DataAccessException;

    /**
     * Has a license request been generated.
     *
     * @return true if a request was generated
     * @deprecated No longer valid for new licensing model
     */
    @Deprecated
    public boolean hasLicenseBeenRequested()
        throws DataAccessException;

    /**
     * Get the textual license request.
     *
     * @return The request data
     * @deprecated No longer valid for new licensing model
     */
    @Deprecated
    public String getLicenseRequest()
        throws DataAccessException;

    /**
     * Reads the concurrency status of the appliance license. Unlike the license request methods
     * above, it is not deprecated, and it declares DataAccessException on error like the other
     * methods here.
     */
    public LicenseConcurrencyStatus getLicenseConcurrencyStatus()
            throws DataAccessException;
}
