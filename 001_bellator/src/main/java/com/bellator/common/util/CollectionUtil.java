package com.bellator.common.util;

import java.util.Collection;
import java.util.Iterator;

/**
 * Collection helpers.
 */
public final class CollectionUtil {

	private CollectionUtil() {
	}

	/**
	 * Joins the string forms of the elements with the separator; a null element gives "null".
	 * An empty collection gives "".
	 */
	public static String join(Collection<?> collection, String separator) {
		StringBuilder buf = new StringBuilder();
		for (Iterator<?> it = collection.iterator(); it.hasNext();) {
			buf.append(String.valueOf(it.next()));
			if (it.hasNext()) {
				buf.append(separator);
			}
		}
		return buf.toString();
	}
}
