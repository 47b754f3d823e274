package com.bellator.identity.common.data;

/**
 * The level of an operating system event log entry, named as the event log names it. A level the
 * report gives that is not listed here is UNKNOWN.
 */
public enum OsEventLevel {
	CRITICAL,
	ERROR,
	WARNING,
	INFORMATION,
	VERBOSE,
	UNKNOWN;
}
