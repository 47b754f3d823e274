package com.bellator.common.util;

import java.util.Map;

/**
 * Properties that belong to the current thread.
 */
public final class ThreadProperties {

	private static final ThreadLocal<Map<String, Object>> PROPERTIES = new ThreadLocal<Map<String, Object>>();

	private ThreadProperties() {
	}

	/**
	 * The current thread's value of the property; null when it has none.
	 */
	public static Object getThreadProperty(String key) {
		Map<String, Object> properties = PROPERTIES.get();
		return properties != null ? properties.get(key) : null;
	}
}
