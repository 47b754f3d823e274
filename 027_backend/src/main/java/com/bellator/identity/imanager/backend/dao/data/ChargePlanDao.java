package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.ChargePlan;

import org.springframework.dao.DataAccessException;

/**
 * Charge plan data access object interface
 */
public interface ChargePlanDao
    extends DataObjectDao<ChargePlan>, DirtyStatusDao
{
    /**
     * Get charge plan by name.
     * 
     * @param name
     *            Name
     * @see ChargePlan
     */
    public ChargePlan getByName( String name )
        throws DataAccessException;
}
