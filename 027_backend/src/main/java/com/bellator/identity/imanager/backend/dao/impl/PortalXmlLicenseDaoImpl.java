/*
 * Stores the XML license in the portal record's license string field, which getLicenseXml reads
 * back through the portal DAO.
 */
package com.bellator.identity.imanager.backend.dao.impl;

import com.bellator.identity.common.data.Portal;

import org.springframework.dao.DataAccessException;

public class PortalXmlLicenseDaoImpl extends AbstractXmlLicenseDaoImpl {
    public PortalXmlLicenseDaoImpl() {
    }

    @Override
    protected String getLicenseXml() throws DataAccessException {
        return getPortalDao().getPortal().getLicenseString();
    }

    @Override
    protected void saveLicenseImpl( Portal portal, String license )
        throws DataAccessException
    {
        // Sets the field on the passed portal only; no save happens here.
        portal.setLicenseString( license );
    }
}
