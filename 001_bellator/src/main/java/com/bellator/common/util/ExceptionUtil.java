package com.bellator.common.util;

/**
 * Throwable helpers.
 */
public final class ExceptionUtil {

	private ExceptionUtil() {
	}

	/**
	 * The innermost cause of the throwable; the throwable itself when it has no cause.
	 */
	public static Throwable getRootCause(Throwable throwable) {
		Throwable root = throwable;
		while (root.getCause() != null && root.getCause() != root) {
			root = root.getCause();
		}
		return root;
	}

	/**
	 * Empties the stack trace of the throwable, so that it reaches a remote caller without the
	 * server's call stack.
	 *
	 * @return the same throwable
	 */
	public static Throwable clearStackTrace(Throwable throwable) {
		throwable.setStackTrace(new StackTraceElement[0]);
		return throwable;
	}
}
