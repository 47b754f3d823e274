package com.bellator.identity.common.data;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.xml.bind.annotation.XmlType;

/**
 * A status code with a message and a trace. Code 2 reports success and code 3 a failure.
 */
@XmlType(name = "StatusType")
public class DefaultStatus implements Status {

	/**
	 * The code of a status built from an exception.
	 */
	private static final int FAILED = 3;

	private int status;
	private String message;
	private String trace;

	public DefaultStatus() {
	}

	public DefaultStatus(int status) {
		this.status = status;
	}

	public DefaultStatus(int status, String message) {
		this(status);
		this.message = message;
	}

	public DefaultStatus(int status, String message, String trace) {
		this(status, message);
		this.trace = trace;
	}

	/**
	 * Builds a failed status whose message is the exception's message and whose trace is its
	 * stack trace.
	 */
	public static DefaultStatus populateFromException(Exception e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		return new DefaultStatus(FAILED, e.getLocalizedMessage(), trace.toString());
	}

	@Override
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String getTrace() {
		return trace;
	}

	public void setTrace(String trace) {
		this.trace = trace;
	}

	@Override
	public String toString() {
		return "status=" + status + ", message=" + message;
	}
}
