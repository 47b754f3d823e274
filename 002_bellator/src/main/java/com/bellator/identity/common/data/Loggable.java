package com.bellator.identity.common.data;

/**
 * An object whose traffic can be logged.
 */
public interface Loggable {

	boolean isLoggingOn();
}
