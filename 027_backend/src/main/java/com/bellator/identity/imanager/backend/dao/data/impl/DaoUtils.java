package com.bellator.identity.imanager.backend.dao.data.impl;

import com.bellator.common.util.StringUtil;

import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

/**
 * Utility class for common DAO operations.
 * 
 */
public class DaoUtils {

	private static final Map<Thread,Properties> threadProperties = new Hashtable<Thread,Properties>();
	
	/** The ignore children Thread property key */
	public static final String DAO_IGNORE_CHILDREN_PROPERTY_KEY = "tnt.dao.ignore_children";
		
	/**
	 * Get the Thread properties
	 * 
	 * @return the Thread properties
	 */
	private static final synchronized Properties getThreadProperties() {
		Properties props = threadProperties.get(Thread.currentThread());
		if (props == null) {
			props = new Properties();
			threadProperties.put(Thread.currentThread(), props);
		}
		return props;
	}
	
	/**
	 * Control flag for whether children will be saved by DAOs. Defaults to <code>false</code>. Property
	 * is local to the current Thread.
	 * 
	 * @param childrenIgnored <code>true</code> if DAOs should ignore children when a parent is saved
	 */
	public static final void setChildrenIgnored(boolean childrenIgnored) {
		getThreadProperties().setProperty(DAO_IGNORE_CHILDREN_PROPERTY_KEY, Boolean.toString(childrenIgnored));
	}
	
	/**
	 * @see #setChildrenIgnored(boolean)
	 * @return <code>true</code> if DAOs should ignore any children when a parent is being saved, <code>false</code> otherwise
	 */
	public static final boolean areChildrenIgnored() {
		String propValue = getThreadProperties().getProperty(DAO_IGNORE_CHILDREN_PROPERTY_KEY);
		// Set up the result to false for capturing the negative-case first
		boolean result = false;
		// If the value exists, then return the boolean-transposed value
		if (StringUtil.defined(propValue)) {
			result = Boolean.valueOf(propValue);
		}
		return result;
	}
}
