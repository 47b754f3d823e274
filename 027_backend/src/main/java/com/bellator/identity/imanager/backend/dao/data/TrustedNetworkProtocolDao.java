/*
 * Declares data access for the protocols tied to trusted networks: lookups by network, by network
 * and allowed flag, or by protocol, saving one enforced protocol against a network, and deleting
 * by network or all at once.
 */
package com.bellator.identity.imanager.backend.dao.data;

import com.bellator.identity.common.data.DataObject;
import com.bellator.identity.common.data.EnforcedProtocol;
import com.bellator.identity.common.data.Protocol;
import com.bellator.identity.common.data.TrustedNetwork;

import java.util.List;

import org.springframework.dao.DataAccessException;

/**
 * Interface for database access to trusted network protocols
 * 
 * 
 */
public interface TrustedNetworkProtocolDao {					
	/**
	 * Lists come back raw, so callers cast each element themselves.
	 */
	public List getByTrustedNetwork(final TrustedNetwork trustedNetwork) throws DataAccessException;
	public List getByTrustedNetworkAndAllowed(final TrustedNetwork trustedNetwork, boolean allowed) throws DataAccessException;
	public List getByProtocol(final Protocol protocol) throws DataAccessException;
	/**
	 * The network and the enforced protocol are passed separately, and the stored record is
	 * returned as a plain DataObject.
	 */
	public DataObject save(TrustedNetwork trustedNetwork, EnforcedProtocol enforcedProtocol) throws DataAccessException;
	public void deleteByTrustedNetwork(final TrustedNetwork trustedNetwork) throws DataAccessException;
	public void deleteAll() throws DataAccessException;
}
