package com.bellator.identity.imanager.backend.dao.reporting.impl.jdbc;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.NumberRoundingObjectTranslator;
import com.bellator.common.util.ObjectTranslator;
import com.bellator.identity.common.reporting.ReportField;
import com.bellator.identity.common.reporting.ReportFieldDataType;
import com.bellator.identity.common.reporting.ReportParameterUtil;

import java.io.Serializable;
import java.sql.Array;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

/**
 * Row mapper class for JDBC statements for reports. Since reports are a bit
 * different than the normal DAO ORM functions, they are returned as List of List
 * objects; ie, List of records, with each record being the List of fields in
 * that record.
 * 
 * @see org.springframework.jdbc.core.RowMapper
 */
public class ReportResultRowMapper extends LoggingObject implements RowMapper {

	/** Map of column names to field data types */
	private Map<String, ReportFieldDataType> columnNameTypeMap;
	
	/** ObjectTranslator to round float and double numbers if requested. */
	private ObjectTranslator numberRounder = null;

	/** Maximum column name length. */
	private final int maxColumnNameLength = 63;

	/**
	 * Constructor
	 * 
	 * @param roundFloatDoubleDecimalPlaces Number of decimal places after the decimal point
	 * to retain in float and double numbers; null if no rounding.
	 */
	public ReportResultRowMapper(Integer roundFloatDoubleDecimalPlaces) {
		// With null decimal places no translator exists, and values pass through unrounded.
		if (roundFloatDoubleDecimalPlaces != null)
			numberRounder = new NumberRoundingObjectTranslator(roundFloatDoubleDecimalPlaces, false);
	}

	/**
	 * Initializes the column name and type map from the specified fields.
	 * 
	 * @param fields Array of report fields.
	 */
	public void initColumnNameTypeMap(ReportField[] fields) {
		columnNameTypeMap = new LinkedHashMap<String, ReportFieldDataType>(fields.length);
		// Keys must equal the column names the driver reports, because mapRow looks up types by
		// that name.
		String fieldName = null;
		for (ReportField field : fields) {
			// Column names are the lowercase field names
			fieldName = field.name().toLowerCase();
			
			// Truncate names longer than the maximum column name length
			if (fieldName.length() > maxColumnNameLength) {
				fieldName = fieldName.substring(0, maxColumnNameLength);
			}
			// Two fields that become equal after truncation share one key. The later type wins,
			// and the first position is kept.
			columnNameTypeMap.put(fieldName, field.getType());
		}
		
		if (isTraceEnabled()) {
			trace("Mapped columns: " + columnNameTypeMap);
		}		
	}

	/**
	 * Initializes the column name and type map from the specified ResultSet.
	 * 
	 * @param rs
	 *            JDBC ResultSet for current query results.
	 * @throws SQLException
	 *             If something goes wrong.
	 */
	public void initColumnNameTypeMap(ResultSet rs) throws SQLException {

		if (isTraceEnabled()) {
			trace("Columns not defined in report, will extract from result set");
		}

		ResultSetMetaData metaData = rs.getMetaData();

		if (isTraceEnabled()) {
			trace("Result has " + metaData.getColumnCount() + " columns");
		}
		
		columnNameTypeMap = new LinkedHashMap<String, ReportFieldDataType>(metaData.getColumnCount());
		// JDBC column indices start at 1, hence i + 1.
		for (int i = 0; i < metaData.getColumnCount(); i++) {
			String name = metaData.getColumnName(i + 1);
			if (isTraceEnabled()) {
				trace("Found column " + name + ", type " + metaData.getColumnType(i + 1));
			}

			ReportFieldDataType type = null;
			switch (metaData.getColumnType(i + 1)) {
			case Types.VARCHAR:
				type = ReportFieldDataType.STRING;
				break;
			case Types.BIGINT:
				// BIGINT results are read as BIGDECIMAL, and types without a case fall back to
				// STRING.
				type = ReportFieldDataType.BIGDECIMAL;
				break;
			case Types.INTEGER:
			case Types.SMALLINT:
				type = ReportFieldDataType.INTEGER;
				break;
			case Types.REAL:
			case Types.FLOAT:
			case Types.DECIMAL:
				type = ReportFieldDataType.FLOAT;
				break;
			case Types.DOUBLE:
			case Types.NUMERIC:
				type = ReportFieldDataType.DOUBLE;
				break;
			case Types.BOOLEAN:
				type = ReportFieldDataType.BOOLEAN;
				break;
			case Types.TIMESTAMP:
			case Types.DATE:
				type = ReportFieldDataType.DATE;
				break;
			case Types.ARRAY:
				type = ReportFieldDataType.INTARRAY;
				break;
			default:
				type = ReportFieldDataType.STRING;
			}
			
			if(isTraceEnabled()) {
				trace("Mapped to type " + type);
			}

			columnNameTypeMap.put(name, type);
		}
		
		if (isTraceEnabled()) {
			trace("Read columns: " + columnNameTypeMap);
		}
	}

	/**
	 * @return The column name to data type map.
	 */
	public Map<String, ReportFieldDataType> getColumnNameTypeMap() {
		return columnNameTypeMap;
	}

	/**
	 * The JDBC RowMapper interface is sort of rudimentary, so just return the
	 * list of arrays. This may not be the most efficient since it uses memory
	 * for every row, but reports are typically smaller than normal JDBC query
	 * results.
	 * 
	 * @param rs
	 *            JDBC ResultSet for current query results.
	 * @param rowNum
	 *            The row number
	 * @return The record as a List of objects for each field.
	 * @throws SQLException
	 *             If something goes wrong.
	 */
	@SuppressWarnings("unchecked")
	public Object mapRow(ResultSet rs, int rowNum) throws SQLException {

		// Builds the map once, from the first row, when no report columns were given, as on the
		// template path.
		if (columnNameTypeMap == null) {
			initColumnNameTypeMap(rs);
		}

		ResultSetMetaData metaData = rs.getMetaData();

		// Using List b/c we don't know how many columns we need until
		// we query the metadata.
		List values = new ArrayList(metaData.getColumnCount());
		Object convertedType = null;
		String rsColName = null;
		String colName = null;
		for (int i = 1; i <= metaData.getColumnCount(); i++) {

			colName = metaData.getColumnName(i);
			rsColName = colName;

			Serializable value = null;

			if (isTraceEnabled()) {
				trace("Mapping column " + colName + ", rs name: " + rsColName + ", type " +
						columnNameTypeMap.get(colName));
			}
			// Every result column must have an entry under the name the driver reports. A missing
			// name gives null here, and switching on null throws NullPointerException.
			switch (columnNameTypeMap.get(colName)) {
			case STRING:
			case INETADDRESS:
			case CIDR:
			case URL:
				value = rs.getString(rsColName);
				break;
			case INTEGER:
				// INTEGER columns are read as long values.
				value = rs.getLong(rsColName);
				break;
			case UIDSID:
				value = rs.getInt(rsColName);
				break;
			case ID:
				value = rs.getLong(rsColName);
				break;
			case LONG:
				value = rs.getLong(rsColName);
				break;
			case BOOLEAN:
				value = rs.getBoolean(rsColName);
				break;
			case BIGDECIMAL:
				value = rs.getBigDecimal(rsColName);
				break;
			case FLOAT:
				value = rs.getFloat(rsColName);
				break;
			case DOUBLE:
				value = rs.getDouble(rsColName);
				break;
			case DATE:
				Timestamp timestamp = rs.getTimestamp(rsColName);
				// Timestamps become plain Date values holding the same milliseconds.
				value = timestamp != null ? new Date(timestamp.getTime()) : null;
				break;
			case INTARRAY:
				Array array = rs.getArray(rsColName);
				// The driver must return an Integer array here, or the cast throws
				// ClassCastException.
				value = array != null ? (Serializable)(Integer[])array.getArray() : null;
				break;
			default:
				throw new SQLException("No way to get value for field " + colName);
			}
			// Primitive getters return 0 or false for SQL NULL, so wasNull turns those back into
			// null.
			if (rs.wasNull())
				value = null;
			
			// Round float and double if requested to do so
			if ((value instanceof Float || value instanceof Double) && numberRounder != null) {
				Number roundedValue = (Number)numberRounder.translateObject(value);
				if (value instanceof Float)
					value = roundedValue.floatValue();
				else
					value = roundedValue.doubleValue();
			}
			
			// Null values skip conversion and stay null in the row.
			convertedType = value != null ? ReportParameterUtil.getNativeValueForFieldType(value,
					columnNameTypeMap.get(colName)) : null;

			if (isTraceEnabled()) {
				trace("Read value: " + value + ", converted " + convertedType +
						", type " + (convertedType != null ? convertedType.getClass() : null));
			}
			values.add(convertedType);
		}

		return values;
	}
}
