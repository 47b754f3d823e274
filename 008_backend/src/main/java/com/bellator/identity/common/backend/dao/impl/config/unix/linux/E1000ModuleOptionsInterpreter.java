package com.bellator.identity.common.backend.dao.impl.config.unix.linux;

import com.bellator.common.logging.LoggingObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ModuleOptionsInterpreter implementation for the e1000 driver.
 * 
 */
public class E1000ModuleOptionsInterpreter extends LoggingObject implements ModuleOptionsInterpreter {

	private static final String OPTION_VALUE_SEPARATOR = ",";
	/**
	 * Both groups are comma-separated number lists. For "Speed=100,1000 Duplex=2,0", group 1 is
	 * "100,1000" and group 2 is "2,0". Any other text in the options line fails the match.
	 */
	private static final Pattern E1000_SPEED_DUPLEX_PATTERN = 
		Pattern.compile("Speed=([\\d+\\,]+)\\s+Duplex=([\\d+\\,]+)");
	
	/*
	 * Extract the integer components from a match using the given pattern.
	 */
	private	int[] extractIntegerComponents(String options, int groupIndex) {
		
		/*
		 * Find the correct group and pull the value from each comma separated component.
		 */
		final Matcher m = E1000_SPEED_DUPLEX_PATTERN.matcher(options);
		
		if (m.matches()) {
			
			final String[] strValues = m.group(groupIndex).split(OPTION_VALUE_SEPARATOR);
			
			final int[] intValues = new int[strValues.length];
			for (int i = 0; i < strValues.length; i++) {
				intValues[i] = Integer.parseInt(strValues[i]);
			}
			return intValues;
		}
		else {
			// Unchecked, so it is not turned into a ConfigurationException by the caller.
			throw new IllegalArgumentException("Invalid option line: " + options);
		}
	}
	
	/**
	 * Returns the configured duplexing status of the identified interface.
	 * 
	 * @param ifaceIndex
	 * @param moduleOptions
	 * @return
	 */
	@Override
	public int getInterfaceNegotiationStatus(int ifaceIndex, String moduleOptions) {
		
		if (isDebugEnabled()) {
			debug("Getting duplex status for interface " + ifaceIndex + " with options " + moduleOptions);
		}
		
		// The index picks this interface's entry. With "Duplex=2,0", index 1 gives 0. An index
		// past the list end throws ArrayIndexOutOfBoundsException.
		return extractIntegerComponents(moduleOptions, 2)[ifaceIndex];
	}

	/**
	 * Returns the configured (negotiated) speed of the identified interface.
	 * 
	 * @param ifaceIndex
	 * @param moduleOptions
	 * @return
	 */
	@Override
	public short getInterfaceSpeed(int ifaceIndex, String moduleOptions) {
		
		if (isDebugEnabled()) {
			debug("Getting speed for interface " + ifaceIndex + " with options " + moduleOptions);
		}
		
		// The cast to short wraps values above 32767.
		return (short) extractIntegerComponents(moduleOptions, 1)[ifaceIndex];
	}
}
