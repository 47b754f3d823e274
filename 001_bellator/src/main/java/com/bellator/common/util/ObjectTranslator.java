package com.bellator.common.util;

/**
 * Turns one object into another, e.g. an object into the value it is sorted by.
 */
public interface ObjectTranslator {

	/**
	 * @param object the object to translate
	 * @return its translation
	 */
	Object translateObject(Object object);
}
