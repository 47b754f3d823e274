package com.bellator.identity.imanager.backend.dao.data.impl;

import com.bellator.identity.common.data.AuditableDataObject;
import com.bellator.identity.common.data.DataObject;
import com.bellator.identity.common.data.SoftDeletableDataObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Utility class for common row mapping operations.
 * 
 */
public class RowMapperUtil {

	/** Common "id" token name */
	public static final String DATA_OBJECT_ID_TOKEN = "id";
	/** Common "system_object" token name */
	public static final String DATA_OBJECT_SYSTEM_OBJECT_TOKEN = "system_object";
	
	/** Common "creation_time" token name */
	public static final String AUDITABLE_DATA_OBJECT_CREATION_TIME_TOKEN = "creation_time";
	/** Common "update_time" token name */
	public static final String AUDITABLE_DATA_OBJECT_UPDATE_TIME_TOKEN = "update_time";
	
	/** Common "delete_time" token name */
	public static final String SOFT_DELETABLE_DATA_OBJECT_DELETE_TIME_TOKEN = "delete_time";
	
	/**
	 * Populate the {@link AuditableDataObject} properties from the current
	 * row of the {@link ResultSet}.
	 * 
	 * @param ado The object to be populated
	 * @param rs The current row of the result set
	 * @throws SQLException if an exception occurs while processing
	 */
	public static final void populateAuditableDataObject(AuditableDataObject ado, ResultSet rs) throws SQLException {
		// Populate the parent's properties first
		populateDataObject(ado, rs);
		ado.setCreationTime(timestampToDate(rs.getTimestamp(AUDITABLE_DATA_OBJECT_CREATION_TIME_TOKEN)));
		ado.setUpdateTime(timestampToDate(rs.getTimestamp(AUDITABLE_DATA_OBJECT_UPDATE_TIME_TOKEN)));
	}
	
	/**
	 * Populate the common {@link DataObject} properties from the current row of the {@link ResultSet}
	 * @param d The data object whose properties you want populated
	 * @param rs The current row of the result set
	 * @throws SQLException If an exception occurs while processing
	 */
	public static final void populateDataObject(DataObject d, ResultSet rs) throws SQLException {
		d.setId(rs.getInt(DATA_OBJECT_ID_TOKEN));
		d.setSystemObject(rs.getBoolean(DATA_OBJECT_SYSTEM_OBJECT_TOKEN));
	}
	
	/**
	 * Populate the {@link SoftDeletableDataObject} properties from the current
	 * row of the {@link ResultSet}.
	 * 
	 * @param sdo The object to be populated
	 * @param rs The current row of the result set
	 * @throws SQLException if an exception occurs while processing
	 */
	public static final void populateSoftDeletableDataObject(SoftDeletableDataObject sdo, ResultSet rs) throws SQLException {
		populateAuditableDataObject(sdo, rs);
		sdo.setDeleteTime(timestampToDate(rs.getTimestamp(SOFT_DELETABLE_DATA_OBJECT_DELETE_TIME_TOKEN)));
	}
	
	/**
	 * Convert an SQL timestamp to a Java date
	 * @param ts The timestamp to convert
	 * @return The equivalent Java date for the SQL timestamp
	 */
	private static final Date timestampToDate(Timestamp ts) {
		// Convert the timestamp as appropriate
		Date d = null;
		if(ts != null) {
			d = new Date(ts.getTime());
		}
		return d;
	}
}
