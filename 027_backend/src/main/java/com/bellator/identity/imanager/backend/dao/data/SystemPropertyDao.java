package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.SystemProperty;

import java.util.Collection;

import org.springframework.dao.DataAccessException;

/**
 * Properties are addressed by category plus name, and getProperties lists a whole category.
 * getProperty returns the SystemProperty object, not just its value. Writes go through MutableDao.
 */
public interface SystemPropertyDao extends MutableDao<SystemProperty> {

    /**
     * Finds system property value by category and name.
     *
     * @param category property category
     * @param name     property name
     * @return property value
     * @throws DataAccessException error
     */
    SystemProperty getProperty(String category, String name)
            throws DataAccessException;

    /**
     * Finds all properties by category.
     *
     * @param category property category
     * @return properties
     * @throws DataAccessException error
     */
    Collection<SystemProperty> getProperties(String category)
            throws DataAccessException;
}
