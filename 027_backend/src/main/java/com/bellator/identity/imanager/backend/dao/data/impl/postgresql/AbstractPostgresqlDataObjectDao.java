/*
 * Base JDBC DAO for data objects kept in PostgreSQL tables. Subclasses supply a query template
 * containing %SELECT% and %WHERE% markers, a table name, a row mapper and the object type. The
 * read methods fill the markers with the common column list and a condition, then map rows through
 * the row mapper. Deletes either stamp delete_time for soft-deletable objects or remove rows. A
 * per-table counter in the table version table is created on its first increment and raised on
 * each later one.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.postgresql;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.CollectionUtil;
import com.bellator.identity.common.data.DataObject;
import com.bellator.identity.common.data.DataObjectFactory;
import com.bellator.identity.common.data.DefaultDataObjectFactory;
import com.bellator.identity.common.data.SoftDeletableDataObject;
import com.bellator.identity.imanager.backend.dao.data.DataObjectDao;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.RowMapperResultSetExtractor;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public abstract class AbstractPostgresqlDataObjectDao<T extends DataObject>
	extends JdbcDaoSupport implements DataObjectDao<T> {
	
	/**
	 * The markers are replaced through String.replaceAll, so they are used as regular expressions.
	 * '%' has no special meaning there, so they match literally.
	 */
	public static final String SELECT_MARKER = "%SELECT%";
	public static final String FROM_MARKER = "%FROM%";
	public static final String WHERE_MARKER = "%WHERE%";
	public static final String TABLE_MARKER = "%TABLE%";
	
	private static final String DELETE_QUERY =
		"delete from " + TABLE_MARKER + " where id = ?";
	private static final String SOFT_DELETE_QUERY =
		"update " + TABLE_MARKER + " set delete_time = now() where id = ?";
	private static final String DELETE_ALL_QUERY = "delete from " + TABLE_MARKER;
	/**
	 * Only rows that are not yet deleted are stamped, so earlier delete times are kept.
	 */
	private static final String SOFT_DELETE_ALL_QUERY =
		"update " + TABLE_MARKER + " set delete_time = now() where delete_time is null";
	
	public static final String ID_TOKEN = "id";
	public static final String SYSTEM_OBJECT_TOKEN = "system_object";
	public static final String CREATION_TIME_TOKEN = "creation_time";
	public static final String UPDATE_TIME_TOKEN = "update_time";
	public static final String DELETE_TIME_TOKEN = "delete_time";
	
	private static final String TABLE_VERSION_TABLE_NAME = "tnt_config.tableversion";
	private static final String TABLE_VERSION_NAME_TOKEN = "tablename";
	private static final String TABLE_VERSION_VERSION_TOKEN = "version";
	
	protected abstract Class getDataObjectType();
	
	/**
	 * A null object type counts as not soft-deletable, so deleteAll then removes rows.
	 */
	private boolean isSoftDeletable() {
		return getDataObjectType() != null &&
			SoftDeletableDataObject.class.isAssignableFrom(getDataObjectType());
	}
	
	/**
	 * The choice here follows the runtime class of the object passed in, while deleteAll follows
	 * getDataObjectType.
	 */
	public void delete(T obj) throws DataAccessException {
		getJdbcTemplate().update(
				replaceMarker(obj instanceof SoftDeletableDataObject ?
						SOFT_DELETE_QUERY : DELETE_QUERY, TABLE_MARKER, getTableName()),
				new Object[]{new Integer(obj.getId())});
	}
	
	public void deleteAll() throws DataAccessException {
		getJdbcTemplate().execute(
				replaceMarker(isSoftDeletable() ?
						SOFT_DELETE_ALL_QUERY : DELETE_ALL_QUERY, TABLE_MARKER, getTableName()));
	}
	
	/**
	 * Always removes rows, even for soft-deletable types. It returns the number of rows affected.
	 */
	public int deleteWhere(String whereClause, Object[] parameters, int[] sqlTypes) throws DataAccessException {
		return getJdbcTemplate().update("delete from " + getTableName() + " where " + whereClause, parameters, sqlTypes);
	}
	
	/**
	 * getAllTokens joins these in order as
	 * "id,system_object,creation_time,update_time,delete_time".
	 */
	protected static final String[] DATA_OBJECT_TOKENS = new String[]{
		ID_TOKEN,
		SYSTEM_OBJECT_TOKEN,
		CREATION_TIME_TOKEN,
		UPDATE_TIME_TOKEN,
		DELETE_TIME_TOKEN
	};
	
	public List<T> getAll() throws DataAccessException {
		return getAll(false);
	}
	
	/**
	 * With checkDeleted true, only rows with a null delete_time are returned. With it false, the
	 * condition becomes "true" and soft-deleted rows are included.
	 */
	public List<T> getAll(boolean checkDeleted) throws DataAccessException {
		if (log.isDebugEnabled()) log.debug("getAll");
		String dataObjectQuery = getDataQuery();
		dataObjectQuery = replaceMarker(dataObjectQuery, SELECT_MARKER, getAllTokens());
		//where marker can't be replaced with null, so in the case
		//when no constraint is desired, set it to true.
		dataObjectQuery = replaceMarker(dataObjectQuery, WHERE_MARKER,
				checkDeleted?deletetimeIsNullString():"true");
		return (List<T>)getJdbcTemplate().query(dataObjectQuery,
				new RowMapperResultSetExtractor(getObjectRowMapper())
		);
	}
	
	public List<T> getAll(
			boolean checkDeleted,
			long since) throws DataAccessException {
		if (log.isDebugEnabled()) log.debug("getAll");
		String dataObjectQuery = getDataQuery();
		// Selects rows changed after since. A never-updated row is compared by creation time, and
		// an updated one by update time. Both placeholders get the same Timestamp; for example,
		// since=1000 binds 1000 ms twice.
		StringBuffer whereBuf = new StringBuffer(
				checkDeleted?(deletetimeIsNullString() + " and "):"");
		whereBuf.append("((update_time is null and ");
		whereBuf.append("creation_time > ?) or ");
		whereBuf.append("(update_time is not null and ");
		whereBuf.append("update_time > ?))");
		dataObjectQuery = replaceMarker(dataObjectQuery, SELECT_MARKER, getAllTokens());
		dataObjectQuery = replaceMarker(dataObjectQuery, WHERE_MARKER, whereBuf.toString());
		return (List<T>)getJdbcTemplate().query(dataObjectQuery,
				new Object[]{new Timestamp(since), new Timestamp(since)},
				new RowMapperResultSetExtractor(getObjectRowMapper())
		);
	}
	
	protected String getAllTokens() {
		return CollectionUtil.join(
				Arrays.asList(DATA_OBJECT_TOKENS), ",");
	}
	
	/**
	 * This default includes soft-deleted rows.
	 */
	public T getById(int id) throws DataAccessException {
		return getById(id, false);
	}
	
	public T getById(int id, boolean checkDeleted) throws DataAccessException {
		if (log.isDebugEnabled()) log.debug("getById: id = " + id);
		String dataObjectQuery = getDataQuery();
		dataObjectQuery = replaceMarker(dataObjectQuery, SELECT_MARKER, getAllTokens());
		dataObjectQuery = replaceMarker(dataObjectQuery, WHERE_MARKER,
				(checkDeleted ? (deletetimeIsNullString() + " and ") : "") +
				getByIdWhereIdString());
		
		// Spring's queryForObject throws IncorrectResultSizeDataAccessException unless exactly one
		// row matches.
		return (T)getJdbcTemplate().queryForObject(
				dataObjectQuery,
				new Object[]{new Integer(id)},
				getObjectRowMapper());
	}
	
	protected String getByIdWhereIdString() {
		return "id = ?";
	}
	
	protected String deletetimeIsNullString() {
		return "delete_time is null";
	}
	
	private DataObjectFactory factory = new DefaultDataObjectFactory();

	public DataObjectFactory getDataObjectFactory() {
		return factory;
	}
	
	protected abstract String getDataQuery();

	/**
	 * Keys are object ids, so a duplicate id keeps the later item.
	 */
	protected Map createMap(Collection items) {
		Map map = new HashMap();
		Iterator i = items.iterator();
		while(i.hasNext()) {
			DataObject item = (DataObject)i.next();
			map.put(item.getId(), item);
		}
		return map;
	}
	
	/**
	 * For example, ids 3 and 7 give "3, 7", and an empty collection gives "".
	 */
	protected String getIdsString(Collection items) {
		StringBuffer ids = new StringBuffer();
		Iterator i = items.iterator();
		while(i.hasNext()) {
			DataObject item = (DataObject)i.next();
			ids.append(item.getId());
			if(i.hasNext()) ids.append(", ");
		}
		return ids.toString();
	}

	protected abstract RowMapper getObjectRowMapper();
	protected abstract String getTableName();

	/**
	 * getClass() yields the concrete subclass, so the log is named after the actual DAO.
	 */
	protected LoggingObject log =
        LoggingObject.createLog(getClass());
	private static final String GET_TABLE_VERSION_QUERY = "select version from " + TABLE_VERSION_TABLE_NAME + " where tablename = ?";
	private static final String TABLE_VERSION_INSERT_QUERY = "insert into " + TABLE_VERSION_TABLE_NAME + " (tablename,version) values (?, 1)";
	private static final String TABLE_VERSION_UPDATE_QUERY = "update " + TABLE_VERSION_TABLE_NAME + " set version = version + 1 where tablename = ?";

	/**
	 * Get the table version for this entity
	 */
	public int getTableVersion() throws DataAccessException {
		// Stays 0 when the table has no version row. queryForInt signals that case with
		// IncorrectResultSizeDataAccessException, which is caught.
		int tableVersion = 0;
		try {
			tableVersion = getJdbcTemplate().queryForInt(GET_TABLE_VERSION_QUERY, new Object[]{getTableName()});
		} catch (IncorrectResultSizeDataAccessException e) { //it's ok if the version can't be found
		}
		return tableVersion;
	}
	
	/**
	 * Increments the table version table for this entity
	 */
	public void incrementTableVersion() throws DataAccessException {		
		int currentVersion;
		// A result of 0 means no row exists yet, so one is inserted with version 1. Otherwise the
		// increment happens in SQL.
		if ((currentVersion = getTableVersion()) == 0) {
			getJdbcTemplate().update(TABLE_VERSION_INSERT_QUERY, new Object[]{getTableName()});
		}
		else {
			getJdbcTemplate().update(TABLE_VERSION_UPDATE_QUERY, new Object[]{getTableName()});
		}
	}
	
	public static String replaceMarker(String query, String marker, String value) {
		if (query != null) {
			// The value goes in as a replacement string, so any '$' or '\' in it is interpreted by
			// replaceAll. A null query returns null.
			return query.replaceAll(marker, value);
		}
		else return null;
	}
	
	/**
	 * Returns a new array of the same length, and null entries stay null.
	 */
	public static String[] replaceMarkers(String[] queries, String marker, String value) {
		String[] updated = new String[queries.length];
		for (int i = 0; i < queries.length; i++) {
			updated[i] = replaceMarker(queries[i], marker, value);
		}
		return updated;
	}

	public abstract T save(T entity) throws DataAccessException;
	
	public void setDataObjectFactory(DataObjectFactory factory) {
		this.factory = factory;
	}
	
	/**
	 * Builds its own select from the table name instead of getDataQuery. The whereClause text is
	 * concatenated, while values bind through parameters and sqlTypes.
	 */
	public List<T> getWhere(
			String whereClause,
			Object[] parameters,
			int[] sqlTypes) throws DataAccessException {
		return getJdbcTemplate().query(
			"select " +
			getAllTokens() + " from " +
			getTableName() + " where " +
			whereClause, parameters, sqlTypes,
			getObjectRowMapper());
	}
}
