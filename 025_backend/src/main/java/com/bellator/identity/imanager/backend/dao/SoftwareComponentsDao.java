package com.bellator.identity.imanager.backend.dao;

import com.bellator.identity.common.data.SoftwareComponentDescriptor;

import java.util.Collection;

import org.springframework.dao.DataAccessException;

/**
 * Reads the software components (driver packs and other packages) that the manager offers to its
 * agents.
 */
public interface SoftwareComponentsDao {

	/**
	 * @param groupName the group the components belong to
	 * @return the components of that group, each with its packages, never null
	 * @throws DataAccessException on error
	 */
	Collection<SoftwareComponentDescriptor> getSoftwareComponentDescriptors(String groupName) throws DataAccessException;

	/**
	 * @param componentName the name of the component
	 * @return the component with its packages, or null if there is none by that name
	 * @throws DataAccessException on error
	 */
	SoftwareComponentDescriptor getSoftwareComponentDescriptor(String componentName) throws DataAccessException;

}
