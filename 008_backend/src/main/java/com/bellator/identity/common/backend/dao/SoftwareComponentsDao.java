package com.bellator.identity.common.backend.dao;

import com.bellator.identity.common.data.SoftwarePackageContainer;

import org.springframework.dao.DataAccessException;

/**
 * Front end for reading the software packages applied to the appliance.
 */
public interface SoftwareComponentsDao {

    /**
     * @return the applied packages (patches), each with its name, version, installation date and
     *         status
     */
    SoftwarePackageContainer getAppliedPatchRecords() throws DataAccessException;
}
