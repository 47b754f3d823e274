package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.TrustedNetwork;

import org.springframework.dao.DataAccessException;

/**
 * 
 * Dao responsible for cleaning up trusted network dirty status on the node
 * network detail objects
 * 
 * 
 */

public interface TrustedNetworkDirtyStatusDao {	    
	public void cleanupDirtyStatus(TrustedNetwork trustedNetwork) throws DataAccessException;
}
