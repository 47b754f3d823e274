/*
 * Gives a generic one-table DAO on top of AbstractJdbcDaoImpl: subclasses name the table, supply a
 * RowMapper and declare through the supports hooks which filters they handle. The public count,
 * list and lookup overloads funnel into a few central methods. These first reject any requested
 * filter the subclass does not support. They then either run plain SQL built from getTableName or
 * hand the filtered case to a protected method that subclasses override. Paged queries append the
 * offsetTerm and limitTerm properties ahead of the numbers.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.jdbc;

import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.DataObject;
import com.bellator.identity.common.data.DataObjectFactory;
import com.bellator.identity.common.data.SortDirection;
import com.bellator.identity.imanager.backend.dao.data.DataObjectDao;

import java.sql.Types;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.annotation.Transactional;

public abstract class AbstractJdbcDataObjectDaoImpl<T extends DataObject> extends AbstractJdbcDaoImpl implements DataObjectDao<T> {

	private DataObjectFactory dataObjectFactory;
	/**
	 * Text placed before the numeric offset and limit values in generated paging clauses; both are
	 * set through the setters below.
	 */
	private String offsetTerm;
	private String limitTerm;

	@Override
	public boolean hasView() {
		return false;
	}

	@Override
	public void refreshView() {
		throw new UnsupportedOperationException("View support not implemented");
	}

	public String getLimitTerm() {
		return limitTerm;
	}

	public void setLimitTerm(String limitTerm) {
		this.limitTerm = limitTerm;
	}

	public String getOffsetTerm() {
		return offsetTerm;
	}

	public void setOffsetTerm(String offsetTerm) {
		this.offsetTerm = offsetTerm;
	}
	
	/**
	 * Capability hooks read by countAll, getAllDirtySpecialMatchCombined, getById and
	 * getSpecialObjects before any filtered query; returning false makes the matching request
	 * throw UnsupportedOperationException.
	 */
	protected abstract boolean supportsDirtyDeleted();
	protected abstract boolean supportsSoftDeleted();
	protected abstract boolean supportsSpecialObjects();
	protected abstract boolean supportsMatch();
	protected abstract boolean supportsCombinedMatch();
	protected abstract String getTableName();
	protected abstract RowMapper getRowMapper();
	
	@Override
	public int countAll(boolean checkDirtyDeleted)
			throws DataAccessException {
		return countAll(checkDirtyDeleted, false, null);
	}

	@Override
	public int countAll(boolean checkDirtyDeleted, boolean excludeSpecialObjects)
			throws DataAccessException {
		return countAll(checkDirtyDeleted, excludeSpecialObjects, null);
	}

	@Override
	public int countAll(boolean checkDirtyDeleted, String match)
			throws DataAccessException {
		return countAll(checkDirtyDeleted, false, match);
	}

	/**
	 * Reached only from countAll when at least one filter is requested and supported, so
	 * subclasses that report such support must override it.
	 */
	protected int countAllDirtySpecialMatch(boolean checkDirtyDeleted, boolean excludeSpecialObjects, String match) throws DataAccessException {
		throw new UnsupportedOperationException("children should override this method");
	}
	
	@Override
	public int countAll(boolean checkDirtyDeleted, boolean excludeSpecialObjects,
			String match) throws DataAccessException {
		// Checks run in a fixed order, so when both the dirty-deleted check and matching are
		// requested and unsupported, the dirty-deleted message is thrown. A match counts as
		// requested whenever StringUtil.defined accepts it.
		if (checkDirtyDeleted && !supportsDirtyDeleted()) {
			throw new UnsupportedOperationException("dirty-deleted not supported");
		} else if (excludeSpecialObjects && !supportsSpecialObjects()) {
			throw new UnsupportedOperationException("special objects not supported");
		} else if (StringUtil.defined(match) && !supportsMatch()) {
			throw new UnsupportedOperationException("matching not supported");
		} else if (checkDirtyDeleted || excludeSpecialObjects || StringUtil.defined(match)) {
			return countAllDirtySpecialMatch(checkDirtyDeleted, excludeSpecialObjects, match);
		} else {
			// No filter requested, so every row of the table is counted.
			return getJdbcTemplate().queryForInt("select count(*) from " + getTableName());
		}
	}

	@Override
	@Transactional
	public void delete(T dataObject) throws DataAccessException {
		// Deletes by the object's id alone; no other field of dataObject is consulted.
		getJdbcTemplate().execute("delete from " + getTableName() + " where id = " + dataObject.getId());
	}

	@Override
	@Transactional
	public void deleteAll() throws DataAccessException {
		getJdbcTemplate().execute("delete from " + getTableName());
	}

	@Override
	@Transactional
	public void deleteAll(Collection<T> dataObjects) {
		// Issues one delete statement per object, in the collection's iteration order, under this
		// method's transaction annotation.
		for (T obj: dataObjects) {
			delete(obj);
		}
	}

	@Override
	@Transactional
	public int deleteWhere(String escapedSqlCode, Object[] parameters,
			int[] sqlTypes) throws DataAccessException {
		// escapedSqlCode is inserted verbatim after "where"; parameters and sqlTypes bind its
		// placeholders by position and must line up. Returns the number of deleted rows.
		return getJdbcTemplate().update("delete from " + getTableName() + " where " + escapedSqlCode, parameters, sqlTypes);
	}

	@Override
	public List<T> getAll() throws DataAccessException {
		// Zero startAt and maxRecords mean that no offset or limit clause is added.
		return getAllDirtySpecialMatchCombined(false, false, null, false, null, null, 0, 0);
	}

	@Override
	public List<T> getAll(boolean checkDirtyDeleted) throws DataAccessException {
		return getAllDirtySpecialMatchCombined(checkDirtyDeleted, false, null, false, null, null, 0, 0);
	}

	@Override
	public List<T> getAll(boolean checkDirtyDeleted,
			boolean excludeSpecialObjects) throws DataAccessException {
		return getAllDirtySpecialMatchCombined(checkDirtyDeleted, excludeSpecialObjects, null, false, null, null, 0, 0);
	}
	
	/**
	 * orderByDirection needs at least as many entries as orderByFieldNames. Example: fields
	 * {"name","id"} with {ASCENDING, DESCENDING} append " ORDER BY name asc,id desc". Any
	 * direction other than ASCENDING, null included, gives desc.
	 */
	protected void appendOrderBy(StringBuffer query, String[] orderByFieldNames,
			SortDirection[] orderByDirection) {
		query.append(" ORDER BY ");
		
		for (int i = 0; i < orderByFieldNames.length; i++) {
		
			if (i > 0) {
				query.append(",");
			}
			
			query.append(orderByFieldNames[i]);
			query.append(orderByDirection[i] == SortDirection.ASCENDING ? " asc" : " desc");
		}
	}
	
	/**
	 * Clauses are appended in the order ORDER BY, offset, limit. Example: offset 20 and limit 10
	 * append offsetTerm + " 20" and then limitTerm + " 10". A value of zero or less leaves its
	 * clause out.
	 */
	private String getAllQuery(String[] orderByFieldNames,
			SortDirection[] orderByDirection, int limit, int offset) {
		StringBuffer query = new StringBuffer("select * from " + getTableName());
		
		if (orderByFieldNames != null) {
			appendOrderBy(query, orderByFieldNames, orderByDirection);
		}
		
		if (offset > 0) {
			query.append(getOffsetTerm() + " " + offset);
		}
		
		if (limit > 0) {
			query.append(getLimitTerm() + " " + limit);
		}
		
		return query.toString();
	}
	
	@Override
	public List<T> getAll(boolean checkDirtyDeleted, String[] orderByFieldNames,
			SortDirection[] orderByDirection, int startAt, int maxResults)
			throws DataAccessException {
		return getAllDirtySpecialMatchCombined(checkDirtyDeleted, false, null, false, orderByFieldNames, orderByDirection, startAt, maxResults);
	}

	@Override
	public List<T> getAll(boolean checkDirtyDeleted,
			boolean excludeSpecialObjects, String[] orderByFieldNames,
			SortDirection[] orderByDirection, int startAt, int maxResults)
			throws DataAccessException {
		return getAllDirtySpecialMatchCombined(checkDirtyDeleted, excludeSpecialObjects, null, false, orderByFieldNames, orderByDirection, startAt, maxResults);
	}

	@Override
	public List<T> getAll(boolean checkDirtyDeleted, String commonSearchTerm, String[] orderByFieldNames, SortDirection[] orderByDirection, int startAt, int maxRecords)
			throws DataAccessException {
		return getAllDirtySpecialMatchCombined(checkDirtyDeleted, false, commonSearchTerm, false, orderByFieldNames, orderByDirection, startAt, maxRecords);
	}

	protected List<T> getAllDirtySpecialMatchCombinedCustom(boolean checkDirtyDeleted,
			boolean excludeSpecialObjects, String commonSearchTerm, boolean combinedSearch,
			String[] orderByFieldNames, SortDirection[] orderByDirection,
			int startAt, int maxRecords) throws DataAccessException {
		throw new UnsupportedOperationException("children should override");
	}
	
	@Transactional
	protected List<T> getAllDirtySpecialMatchCombined(boolean checkDirtyDeleted,
			boolean excludeSpecialObjects, String match, boolean combined,
			String[] orderByFieldNames, SortDirection[] orderByDirection,
			int startAt, int maxRecords) throws DataAccessException {

		// Applies the same ordered support checks as countAll, plus one for combined search. The
		// combined flag by itself is also enough to route the call to the subclass method.
		if (checkDirtyDeleted && !supportsDirtyDeleted()) {
			throw new UnsupportedOperationException("dirty-deleted not supported");
		} else if (excludeSpecialObjects && !supportsSpecialObjects()) {
			throw new UnsupportedOperationException("special objects not supported");
		} else if (StringUtil.defined(match) && !supportsMatch()) {
			throw new UnsupportedOperationException("matching not supported");
		} else if (combined && !supportsCombinedMatch()) {
			throw new UnsupportedOperationException("combined matching not supported");
		} else if (checkDirtyDeleted || excludeSpecialObjects || StringUtil.defined(match) || combined) {
			return getAllDirtySpecialMatchCombinedCustom(checkDirtyDeleted, excludeSpecialObjects, match, combined, orderByFieldNames, orderByDirection, startAt, maxRecords);
		} else {
			// maxRecords goes to the limit argument and startAt to the offset argument, matching
			// getAllQuery's parameter order.
			return getJdbcTemplate().query(getAllQuery(orderByFieldNames, orderByDirection, maxRecords, startAt), getRowMapper());
		}
	}
	
	@Override
	public List<T> getAll(boolean checkDirtyDeleted,
			boolean excludeSpecialObjects,
			Map<String, Object> whereProperties, String commonSearchTerm,
			String[] orderByFieldNames, SortDirection[] orderByDirection,
			int startAt, int maxRecords) throws DataAccessException {
		return getAllDirtySpecialMatchCombined(checkDirtyDeleted, excludeSpecialObjects, commonSearchTerm, false, orderByFieldNames, orderByDirection, startAt, maxRecords);
	}

	@Override
	public List<T> getAll(boolean checkDirtyDeleted,
			String commonSearchTerm, boolean combinedSearch, int startAt,
			int maxRecords) throws DataAccessException {
		return getAllDirtySpecialMatchCombined(checkDirtyDeleted, false, commonSearchTerm, combinedSearch, null, null, startAt, maxRecords);
	}

	@Override
	public List<T> getAll(boolean checkDirtyDeleted,
			boolean excludeSpecialObjects, String commonSearchTerm,
			boolean combinedSearch, int startAt, int maxRecords)
			throws DataAccessException {
		return getAllDirtySpecialMatchCombined(checkDirtyDeleted, excludeSpecialObjects, commonSearchTerm, combinedSearch, null, null, startAt, maxRecords);
	}

	@Override
	@Transactional
	public T getById(int id) throws DataAccessException {
		// queryForObject expects exactly one row, so a missing id surfaces as a Spring
		// IncorrectResultSizeDataAccessException rather than null.
		return (T) getJdbcTemplate().queryForObject("select * from " + getTableName() + " where id = ?", 
				new Object[]{id}, new int[]{Types.INTEGER}, getRowMapper());
	}

	@Override
	@Transactional
	public T getForUpdate(int id) throws DataAccessException {
		// "for update" locks the selected row until the surrounding transaction ends, so the lock
		// lasts only as long as that transaction.
		return (T) getJdbcTemplate().queryForObject("select * from " + getTableName() + " where id = ? for update", 
				new Object[]{id}, new int[]{Types.INTEGER}, getRowMapper());		
	}
	
	protected T getByIdCheckDeleted(int id, boolean checkDirtyDeleted) throws DataAccessException {
		throw new UnsupportedOperationException("children should override this method");
	}
	
	@Override
	public T getById(int id, boolean checkDirtyDeleted)
			throws DataAccessException {
		// Passes checkSoftDeleted as true, so this overload throws whenever the subclass reports
		// no soft-deleted support, even when checkDirtyDeleted is false.
		return getById(id, true, checkDirtyDeleted);
	}

	@Override
	public T getById(int id, boolean checkSoftDeleted,
			boolean checkDirtyDeleted) throws DataAccessException {
		// Soft-deleted support is checked here, but only checkDirtyDeleted chooses between the
		// subclass lookup and plain getById(int).
		if (checkSoftDeleted && !supportsSoftDeleted()) {
			throw new UnsupportedOperationException("soft-deleted not supported");
		} else if (checkDirtyDeleted && !supportsDirtyDeleted()) {
			throw new UnsupportedOperationException("dirty-deleted not supported");
		} else if (checkDirtyDeleted) {
			return getByIdCheckDeleted(id, checkDirtyDeleted);
		} else {
		  return getById(id);
		}
	}

	@Override
	public DataObjectFactory getDataObjectFactory() {
		return dataObjectFactory;
	}

	protected List<T> getSpecialObjectsImpl() throws DataAccessException {
		throw new UnsupportedOperationException("children should override this method");
	}
	
	@Override
	public List<T> getSpecialObjects() {
		// Guards the subclass hook, so a DAO without special objects fails with this message
		// instead of reaching the base stub.
		if (!supportsSpecialObjects()) {
			throw new UnsupportedOperationException("special objects not supported");
		} else {
			return getSpecialObjectsImpl();
		}
	}

	@Override
	@Transactional
	public List<T> getWhere(String escapedSqlCode, Object[] parameters,
			int[] sqlTypes) throws DataAccessException {
		// Uses the same verbatim-fragment contract as deleteWhere, but returns every matching row
		// mapped through getRowMapper.
		return getJdbcTemplate().query("select * from " + getTableName() + " where " + escapedSqlCode,
				parameters, sqlTypes, getRowMapper());
	}

	@Override
	public void setDataObjectFactory(DataObjectFactory doFactory) {
		this.dataObjectFactory = doFactory;
	}
}
