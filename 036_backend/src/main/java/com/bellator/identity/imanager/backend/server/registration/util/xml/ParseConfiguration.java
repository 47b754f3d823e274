package com.bellator.identity.imanager.backend.server.registration.util.xml;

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
	
}
