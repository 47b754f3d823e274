/*
 * Parses version strings of the form major.minor.maintenance-build with an optional trailing name.
 * It turns them into a single long so versions can be ordered numerically, and the trailing name
 * plays no part in the ordering.
 */
package com.bellator.identity.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class VersionUtil {

	/**
	 * 	Version Pattern.
	 * 
	 * 		Format {major}.{minor}.{maintenance}-{build} {name}
	 * 
	 */
	public static final String VERSION_PATTERN = 
		"(\\d+)" + "\\." +				// major
		"(\\d+)" + "\\." +				// minor
		"(\\d+)" + "\\-" +				// maintenance
		"(\\d+)" + "(\\s+.*)?"; 		// build and name
	
	public static final int compareTo(String version1, String version2) {
		return new Long(toLong(version1)).compareTo(new Long(toLong(version2)));		
	}

	/**
	 * Weights the four numbers and sums them. For example, "2.3.4-15 beta" gives 200000 + 30000 +
	 * 400 + 15 = 230415. A string that does not match the whole pattern throws
	 * IllegalArgumentException.
	 */
	public static final long toLong(String version) {
		Pattern versionPattern = Pattern.compile(VERSION_PATTERN);
		Matcher m = versionPattern.matcher(version);
		
		if (!m.matches()) {
		    throw new IllegalArgumentException("Invalid version format: " + version);
		}

		long versionLong = 0;
		versionLong += 100000 * Long.parseLong(m.group(1));		// major
		versionLong += 10000  * Long.parseLong(m.group(2));		// minor
		versionLong += 100    * Long.parseLong(m.group(3));		// maintenance
		versionLong += (StringUtils.isEmpty(m.group(4))) ? 0 : Long.parseLong(m.group(4));
		
		return versionLong;		
	}

}
