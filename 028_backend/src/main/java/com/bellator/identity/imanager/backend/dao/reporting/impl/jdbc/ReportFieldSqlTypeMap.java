package com.bellator.identity.imanager.backend.dao.reporting.impl.jdbc;

import com.bellator.common.logging.LoggingObject;
import com.bellator.identity.common.reporting.ReportField;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton for accessing map of ReportField objects to SQL types (java.sql.Types).
 */
public final class ReportFieldSqlTypeMap {

	/** Map containing field/type mappings. */
	private static final Map<ReportField, Integer> FIELD_TYPE_MAP = new HashMap<ReportField, Integer>(ReportField.values().length);

	/**
	 * Static initializer for map of report fields to SQL types.
	 */
	static {
		LoggingObject log = LoggingObject.createLog(ReportFieldSqlTypeMap.class);

		// Iterate over all ReportField enum values and assign the
		// SQL type matching the field's data type.
		
		for (ReportField rf : ReportField.values()) {
			// Field types with no mapping keep 0 and are still stored, so every ReportField has an
			// entry.
			int type = 0;
			
			switch (rf.getType()) {
			case DATE:
				type = Types.TIMESTAMP;
				break;
			case STRING:
			case URL:
			case CIDR:
			case INETADDRESS:
				type = Types.VARCHAR;
				break;
			case INTEGER:
				type = Types.INTEGER;
				break;
			case ID:
			case LONG:
				type = Types.BIGINT;
				break;
			case BOOLEAN:
				type = Types.BOOLEAN;
				break;
			case BIGDECIMAL:
				// BIGDECIMAL fields are bound as DOUBLE.
				type = Types.DOUBLE;
				break;
			case FLOAT:
				type = Types.FLOAT;
				break;
			case DOUBLE:
				type = Types.DOUBLE;
				break;
			case UIDSID:
				type = Types.INTEGER;
				break;
			case INTARRAY:
				type = Types.ARRAY;
				break;
			default:
				log.warn("No SQL type mapping found for field type: " + rf.getType());
			}
			FIELD_TYPE_MAP.put(rf, type);
		}
	}

	/**
	 * Returns the SQL type (java.sql.Types) for the Specified Report Field.
	 * 
	 * @param field The Report Field.
	 * @return The SQL type (java.sql.Types)
	 */
	public final static int getSqlTypeForField(ReportField field) {
		// Every enum value is mapped, so unboxing fails with NullPointerException only for a null
		// field.
		return FIELD_TYPE_MAP.get(field);
	}
}
