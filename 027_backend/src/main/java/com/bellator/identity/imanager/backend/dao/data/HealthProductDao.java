package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.Node;

import org.springframework.dao.DataAccessException;

/**
 * The health product data access object interface.
 */
public interface HealthProductDao
{
    /**
     * Updates health product information for the given node.
     */
    public void updateHealthProductInformation( Node node )
        throws DataAccessException;
}
