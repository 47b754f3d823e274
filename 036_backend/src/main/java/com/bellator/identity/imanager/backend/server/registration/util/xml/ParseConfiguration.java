package com.bellator.identity.imanager.backend.server.registration.util.xml;

import com.google.common.base.Optional;
import com.google.common.cache.LoadingCache;
import com.bellator.identity.common.data.User;

/**
 * Holds configuration information for XML parsing.
 */
public class ParseConfiguration {

	/**
	 * A flag indicating that sample lengths for trends should be forced to minutes.
	 */
	public boolean forceMinuteSamples;
	
	/**
	 * A divisor used in {@link StatisticUnit#PERCENT}
	 */
	public int cpuPercentDivisor;
	
	/**
	 * Users by OS identifier; a missing user is cached as absent.
	 */
	public LoadingCache<String, Optional<User>> userOsIdCache;
	
	public LoadingCache<String, Optional<User>> getUserOsIdCache() {
		return userOsIdCache;
	}
	
}
