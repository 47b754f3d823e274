package com.bellator.identity.imanager.backend.dao;

import com.bellator.identity.common.data.BrandedDriver;

import java.util.Collection;

import org.springframework.dao.DataAccessException;

/**
 * Reads the branded drivers built from an installed driver pack.
 */
public interface BrandedDriverDao {

	/**
	 * @param packageName the package name of the driver pack
	 * @return the branded drivers of that package, never null
	 * @throws DataAccessException on error
	 */
	Collection<BrandedDriver> getBrandedDrivers(String packageName) throws DataAccessException;

}
