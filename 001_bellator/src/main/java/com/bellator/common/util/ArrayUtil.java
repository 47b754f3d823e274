package com.bellator.common.util;

import java.lang.reflect.Array;

/**
 * Array helpers.
 */
public final class ArrayUtil {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	private ArrayUtil() {
	}

	/**
	 * Returns a new array holding the elements of the first array followed by those of the second.
	 * The result has the component type of the first array (of the second when the first is null),
	 * so it can be cast back to the callers' array type.
	 *
	 * @param array1 the first array, may be null
	 * @param array2 the array to append, may be null
	 * @return the joined array; null when both are null
	 */
	public static Object append(Object[] array1, Object[] array2) {
		if (array1 == null) {
			return array2 == null ? null : array2.clone();
		}
		if (array2 == null) {
			return array1.clone();
		}
		Object[] result = (Object[]) Array.newInstance(array1.getClass().getComponentType(),
				array1.length + array2.length);
		System.arraycopy(array1, 0, result, 0, array1.length);
		System.arraycopy(array2, 0, result, array1.length, array2.length);
		return result;
	}

	/**
	 * Copies the elements from start to end, both inclusive, of any array (primitive arrays too)
	 * into a new array of the same type: subArray(bytes, 12, 15) gives 4 bytes.
	 */
	public static Object subArray(Object array, int start, int end) {
		int length = end - start + 1;
		Object result = Array.newInstance(array.getClass().getComponentType(), length);
		System.arraycopy(array, start, result, 0, length);
		return result;
	}

	/**
	 * Joins the elements with the separator.
	 */
	public static String join(Object[] array, String separator) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				buf.append(separator);
			}
			buf.append(String.valueOf(array[i]));
		}
		return buf.toString();
	}

	/**
	 * Joins the numbers with the separator: {1, 2, 3} and "," give "1,2,3".
	 */
	public static String join(int[] array, String separator) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				buf.append(separator);
			}
			buf.append(array[i]);
		}
		return buf.toString();
	}

	/**
	 * Lower-case hex form of the bytes, two digits a byte.
	 */
	public static String toHexString(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			chars[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
			chars[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
		}
		return new String(chars);
	}

	/**
	 * Text form "[a, b, c]" of the elements, nested arrays included.
	 */
	public static String toString(Object[] array) {
		return java.util.Arrays.deepToString(array);
	}
}
