package com.bellator.common.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class that gives its subclasses logging through SLF4J, under the name of the
 * subclass. {@link #createLog(Class)} gives a stand-alone instance for classes that do not
 * extend this one. Messages take SLF4J's "{}" placeholders; a Throwable after the last
 * argument is logged as the exception.
 */
public class LoggingObject {

	/** Class whose name the log is written under; null means the runtime class. */
	private transient Class<?> logClass;

	/** The logger, created on first use (not serialized). */
	private transient Logger log;

	/**
	 * Logs under the name of the runtime class.
	 */
	protected LoggingObject() {
		super();
	}

	private LoggingObject(Class<?> logClass) {
		this();
		this.logClass = logClass;
	}

	/**
	 * Creates a logging object that writes under the name of the given class.
	 *
	 * @param logClass the class to log for
	 * @return the logging object
	 */
	public static LoggingObject createLog(Class<?> logClass) {
		return new LoggingObject(logClass);
	}

	private Logger logger() {
		Logger logger = log;
		if (logger == null) {
			logger = LoggerFactory.getLogger(logClass == null ? getClass() : logClass);
			log = logger;
		}
		return logger;
	}

	public boolean isTraceEnabled() {
		return logger().isTraceEnabled();
	}

	public boolean isDebugEnabled() {
		return logger().isDebugEnabled();
	}

	public boolean isInfoEnabled() {
		return logger().isInfoEnabled();
	}

	public boolean isWarnEnabled() {
		return logger().isWarnEnabled();
	}

	public void trace(String message) {
		logger().trace(message);
	}

	public void trace(String format, Object... args) {
		logger().trace(format, args);
	}

	public void debug(String message) {
		logger().debug(message);
	}

	public void debug(String message, Throwable t) {
		logger().debug(message, t);
	}

	public void debug(String format, Object... args) {
		logger().debug(format, args);
	}

	public void info(String message) {
		logger().info(message);
	}

	public void info(String format, Object... args) {
		logger().info(format, args);
	}

	public void warn(String message) {
		logger().warn(message);
	}

	public void warn(String message, Throwable t) {
		logger().warn(message, t);
	}

	public void warn(String format, Object... args) {
		logger().warn(format, args);
	}

	public void error(String message) {
		logger().error(message);
	}

	public void error(String message, Throwable t) {
		logger().error(message, t);
	}

}
