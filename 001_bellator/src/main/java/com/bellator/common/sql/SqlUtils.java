package com.bellator.common.sql;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;

/**
 * SQL helpers.
 */
public final class SqlUtils {

	private SqlUtils() {
	}

	/**
	 * Wraps a Java array (of objects or primitives) as a JDBC array that a PreparedStatement can
	 * bind without a connection at hand. Its text form is the PostgreSQL array literal, e.g.
	 * {1,2,NULL} or {"a b","c\"d"}, which is what the PostgreSQL driver sends for an Array it did
	 * not create itself, typed by the base type name.
	 *
	 * @param array the Java array
	 * @param sqlType the java.sql.Types code of the elements
	 * @param baseTypeName the database's name of the element type, e.g. "int4", "text"
	 * @return the JDBC array
	 * @throws IllegalArgumentException when the object is not an array
	 */
	public static Array convertArrayToSqlArray(Object array, int sqlType, String baseTypeName) {
		if (array == null || !array.getClass().isArray()) {
			throw new IllegalArgumentException("Not an array: " + array);
		}
		int length = java.lang.reflect.Array.getLength(array);
		Object[] elements = new Object[length];
		for (int i = 0; i < length; i++) {
			elements[i] = java.lang.reflect.Array.get(array, i);
		}
		return new LiteralArray(elements, sqlType, baseTypeName);
	}

	/**
	 * A JDBC array held in memory.
	 */
	private static final class LiteralArray implements Array {

		private final Object[] elements;

		private final int baseType;

		private final String baseTypeName;

		LiteralArray(Object[] elements, int baseType, String baseTypeName) {
			this.elements = elements;
			this.baseType = baseType;
			this.baseTypeName = baseTypeName;
		}

		public String getBaseTypeName() {
			return baseTypeName;
		}

		public int getBaseType() {
			return baseType;
		}

		public Object getArray() {
			return elements.clone();
		}

		public Object getArray(Map<String, Class<?>> map) {
			return getArray();
		}

		public Object getArray(long index, int count) {
			Object[] slice = new Object[count];
			System.arraycopy(elements, (int) index - 1, slice, 0, count);
			return slice;
		}

		public Object getArray(long index, int count, Map<String, Class<?>> map) {
			return getArray(index, count);
		}

		public ResultSet getResultSet() throws SQLException {
			throw new SQLFeatureNotSupportedException("Array result sets are not supported");
		}

		public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
			throw new SQLFeatureNotSupportedException("Array result sets are not supported");
		}

		public ResultSet getResultSet(long index, int count) throws SQLException {
			throw new SQLFeatureNotSupportedException("Array result sets are not supported");
		}

		public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException {
			throw new SQLFeatureNotSupportedException("Array result sets are not supported");
		}

		public void free() {
		}

		/**
		 * The PostgreSQL array literal: numbers and booleans as they are, other values in double
		 * quotes with backslash escapes, null as NULL.
		 */
		@Override
		public String toString() {
			StringBuilder buf = new StringBuilder("{");
			for (int i = 0; i < elements.length; i++) {
				if (i > 0) {
					buf.append(',');
				}
				Object element = elements[i];
				if (element == null) {
					buf.append("NULL");
				} else if (element instanceof Number || element instanceof Boolean) {
					buf.append(element);
				} else {
					buf.append('"');
					String text = element.toString();
					for (int j = 0; j < text.length(); j++) {
						char c = text.charAt(j);
						if (c == '"' || c == '\\') {
							buf.append('\\');
						}
						buf.append(c);
					}
					buf.append('"');
				}
			}
			return buf.append('}').toString();
		}
	}
}
