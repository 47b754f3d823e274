package com.bellator.common.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * String helpers.
 */
public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * Tells whether the text holds anything other than white space.
	 *
	 * @param str the text, may be null
	 * @return false for null, empty or blank text
	 */
	public static boolean defined(CharSequence str) {
		return str != null && str.toString().trim().length() > 0;
	}

	/**
	 * Null-safe comparison of two strings (or other values): two nulls are equal.
	 */
	public static boolean equals(Object obj1, Object obj2) {
		return obj1 == null ? obj2 == null : obj1.equals(obj2);
	}

	/**
	 * Decodes UTF-8 bytes into a string.
	 */
	public static String newString(byte[] bytes) {
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * Splits the text at every occurrence of the literal delimiter. Empty pieces, also a trailing
	 * one, are kept: "a;;b;" gives "a", "", "b", "".
	 *
	 * @param str the text, not null
	 * @param delimiter the literal delimiter, not empty
	 * @return the pieces
	 */
	public static String[] split(String str, String delimiter) {
		List<String> pieces = new ArrayList<String>();
		int start = 0;
		int index;
		while ((index = str.indexOf(delimiter, start)) >= 0) {
			pieces.add(str.substring(start, index));
			start = index + delimiter.length();
		}
		pieces.add(str.substring(start));
		return pieces.toArray(new String[pieces.size()]);
	}

	/**
	 * Removes the leading white space (line breaks included).
	 */
	public static String trimHead(String str) {
		if (str == null) {
			return null;
		}
		int start = 0;
		while (start < str.length() && Character.isWhitespace(str.charAt(start))) {
			start++;
		}
		return str.substring(start);
	}

	/**
	 * Removes the trailing white space (line breaks included).
	 */
	public static String trimTail(String str) {
		if (str == null) {
			return null;
		}
		int end = str.length();
		while (end > 0 && Character.isWhitespace(str.charAt(end - 1))) {
			end--;
		}
		return str.substring(0, end);
	}

	/**
	 * Replaces every white space character with an underscore: "Daily VPN report" gives
	 * "Daily_VPN_report".
	 */
	public static String underscore(String str) {
		if (str == null) {
			return null;
		}
		StringBuilder buf = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			buf.append(Character.isWhitespace(c) ? '_' : c);
		}
		return buf.toString();
	}
}
