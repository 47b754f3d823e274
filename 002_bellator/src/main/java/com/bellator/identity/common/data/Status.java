package com.bellator.identity.common.data;

import java.io.Serializable;

/**
 * The outcome of an operation: a status code, a message and, for failures, a trace.
 */
public interface Status extends Serializable {

	int getStatus();

	String getMessage();

	String getTrace();
}
