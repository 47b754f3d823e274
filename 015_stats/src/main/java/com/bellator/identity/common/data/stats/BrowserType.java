/*
 * Fixed set of four browser kinds that a BrowserStatistics record can be tagged with.
 */
package com.bellator.identity.common.data.stats;

public enum BrowserType {
	CHROME, IE, EDGE, FIREFOX;
}
