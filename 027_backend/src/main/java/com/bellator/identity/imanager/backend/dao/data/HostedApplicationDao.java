/*
 * Looks up hosted application records by policy node, by application, or by both, extending the
 * generic data object DAO.
 */
package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.Application;
import com.bellator.identity.common.data.HostedApplication;
import com.bellator.identity.common.data.PolicyNode;

import java.util.List;

import org.springframework.dao.DataAccessException;

/**
 * The hosted application data access object interface.
 */
public interface HostedApplicationDao
    extends DataObjectDao<HostedApplication>
{
    public List<HostedApplication> getByNode( PolicyNode node )
        throws DataAccessException;

    public List<HostedApplication> getByApplication( Application application )
        throws DataAccessException;

    /**
     * Returns a list even when both node and application are given.
     */
    public List<HostedApplication> getByNodeAndApplication( PolicyNode node, Application application )
        throws DataAccessException;
    
    /**
     * Same pairing as the object overload, but it takes raw int ids, so no node or application
     * object needs loading first.
     */
    public List<HostedApplication> getByNodeAndApplication( int nodeId, int applicationId )
        throws DataAccessException;
}
