/*
 * Adds stale-object detection and update-time stamping for auditable data objects stored in
 * PostgreSQL. updateUpdateTime first calls checkForModification, which reads the row's creation
 * and update times and throws ConcurrencyFailureException if the database holds a later stamp than
 * the object. It then sets the row's update_time to the database's now().
 */
package com.bellator.identity.imanager.backend.dao.data.impl.postgresql;

import com.bellator.identity.common.data.AuditableDataObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;

import org.springframework.dao.ConcurrencyFailureException;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public abstract class AbstractPostgresqlAuditableDataObjectDao<T extends AuditableDataObject>
	extends AbstractPostgresqlDataObjectDao<T>{
	
	protected String getUpdateTimeQuery(String tableName, int objectId) {
		return "update " + tableName + " set " + UPDATE_TIME_TOKEN +
		" = now() where id = " + objectId;
	}
	
	protected void updateUpdateTime(T object) throws DataAccessException {
		updateUpdateTime(object, getTableName());
	}
	
	protected void updateUpdateTime(
			T object,
			String tableName) throws DataAccessException {
		checkForModification(object, tableName);
		// The check runs before the update so that a stale object fails without its row being
		// stamped.
		getJdbcTemplate().execute(getUpdateTimeQuery(tableName, object.getId()));
	}

	protected void checkForModification(
			T node,
			String tableName) throws ConcurrencyFailureException {
		//only check for modification if we already have a creation time.
		if (node.getCreationTime() != null) {
			// The row is matched only if it is not soft-deleted.
			Date lastModifiedDate = (Date)getJdbcTemplate().query(
					"select creation_time, update_time from " + tableName +
					" where id = ? and delete_time is null",
					new Object[]{new Integer(node.getId())}, new int[]{Types.INTEGER},
					new ResultSetExtractor() {					
						public Object extractData(ResultSet rs) throws SQLException, DataAccessException {
							// Precondition: the id matches a row with a null delete_time, because
							// next() is expected to land on it before the columns are read.
							rs.next();
							Date creationTime = new Date(rs.getTimestamp(1).getTime());
							Date updateTime = rs.getObject(2)!=null ?
									new Date(rs.getTimestamp(2).getTime()): null;
							// A row that was never updated falls back to its creation time, the
							// same choice made for the object's own stamp on the comparison below.
							return updateTime==null ? creationTime : updateTime;
						}
					});
			// Date.compareTo returns 1 only when the database stamp is later. For example,
			// database 10:05 against object 10:00 throws, while equal stamps pass.
			if(lastModifiedDate.compareTo(
					node.getUpdateTime()==null?node.getCreationTime():node.getUpdateTime())==1){
				throw new ConcurrencyFailureException("Object is stale.  "+
						"Last modification at: " +lastModifiedDate);
			}
		}
	}
	
	/**
	 * do nothing 
	 */
	public void flush() throws DataAccessException {
		//nothing to flush
	}
}
