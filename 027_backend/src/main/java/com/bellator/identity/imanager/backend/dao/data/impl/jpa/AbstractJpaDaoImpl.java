package com.bellator.identity.imanager.backend.dao.data.impl.jpa;

import com.bellator.identity.common.data.SortDirection;
import com.bellator.identity.imanager.backend.dao.data.impl.jpa.objects.JpaObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.jpa.support.JpaDaoSupport;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;

/**
 * A convenience class that implements some common functionality for JPA based
 * datastore engines.
 * 
 * The bi-directional transformation between native objects and 
 * {@link JpaObject}s is handled in this base class, as are methods to handle
 * generic SQL for sorting data (used in {@link SearchableDao} methods). 
 * 
 * To avoid code duplication and a loss of bug fixes, modifications to any of the 
 * data 'native' objects _must_ also done in each their respective {@link JpaObject}
 * subclass. The database schema should also be updated appropriately. 
 * 
 * @param <N> Data object type (eg. Server) of DAO implementation.
 * @param <J> Database object type that the DAO implementation aligns with.
 */
public abstract class AbstractJpaDaoImpl<N, J extends JpaObject<N>>
extends JpaDaoSupport implements JpaDao<N, J> {

	/////////////////////////////////////////////////////////////////////////////
	// Constants.
	/////////////////////////////////////////////////////////////////////////////     	

	/* Alias used in queries for JPA object. */
	protected static final String JPA_OBJECT_ALIAS = "jpaObj";

	/////////////////////////////////////////////////////////////////////////////
	// Private Member Variables.
	/////////////////////////////////////////////////////////////////////////////         
	/** Logging **/
	private Logger log = LoggerFactory.getLogger(getClass());

	/** Transaction Manager  **/
	private PlatformTransactionManager transactionManager;

	/////////////////////////////////////////////////////////////////////////////
	// Public methods.
	/////////////////////////////////////////////////////////////////////////////         

	/**
	 * Returns the transaction manager
	 * @return
	 */
	public PlatformTransactionManager getTransactionManager() {
		return transactionManager;
	}

	/**
	 * Sets the transaction manager
	 * @param transactionManager
	 */
	public void setTransactionManager(PlatformTransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}

	/////////////////////////////////////////////////////////////////////////////
	// Protected member variables and methods.
	/////////////////////////////////////////////////////////////////////////////     

	/**
	 * Protected constructor
	 */
	protected AbstractJpaDaoImpl() {
	}

	/**
	 * Returns the logger for the calling object instance.
	 * @return The logger for the calling object instance.
	 */
	protected Logger getLog() {
		return (log);
	}

	/**
	 * Creates a new instance of a JPA object from the native object sent in 
	 * @param nativeObject Object to be used to populate {@link JpaObject}
	 * @return Newly populated {@link JpaObject}
	 */
	protected abstract J createJpaObject(N nativeObject);

	/**
	 * Converts (and populates) a native object to a {@link JpaObject}. If the 
	 * native object IS already a {@link JpaObject} instance, then we keep it
	 * as it's upcasted. If not, a new instance is created and populated with
	 * all data fields. 
	 * @param obj Native object
	 * @return A {@link JpaObject} representation of the native object
	 */
	@Override
	public J toJpaObject(N obj) {
		// The cast is unchecked. A JpaObject of another entity type passes through here and fails
		// later at its first use as J. A non-JpaObject native always gets a new instance from
		// createJpaObject.
		return ((obj instanceof JpaObject) ? (J)obj : createJpaObject(obj));
	}

	/**
	 * Converts a {@link JpaObject} to a native object by detaching it.
	 * @param jpaObj {@link JpaObject} to be converted
	 * @return A native version of the {@link JpaObject}, or null if it is null
	 */
	@Override
	public N toNativeObject(J jpaObj) {
		// A null input gives null, so lookups that find nothing map straight to a null native
		// object.
		return ((jpaObj != null) ? jpaObj.detach() : null);
	}

	/**
	 * Returns the class of the implemented {@link JpaObject}.
	 * @return Class of the implemented {@link JpaObject}.
	 */
	protected abstract Class getJpaObjectType();

	/////////////////////////////////////////////////////////////////////////////
	// Public methods required by JpaDao
	/////////////////////////////////////////////////////////////////////////////     		      

	/**
	 * Gets the object with the specified ID. Null is returned if
	 * the object does not exist.
	 * @param id The ID of the object to get.
	 * @return The object with the specifed id or null.
	 * @throws RuntimeException If an unexpected problem occurs.
	 */
	@Override
	@Transactional
	public N getById(int id) throws DataAccessException {

		if (getLog().isDebugEnabled()) {
			// The message is only concatenated when debug logging is on.
			getLog().debug("Getting " + getJpaObjectType().getSimpleName() + " with ID " + id);
		}

		// JPA find returns null for an unknown id, and toNativeObject passes that null on. A
		// missing row therefore gives null, not an exception.
		return (toNativeObject((J)getJpaTemplate().find(getJpaObjectType(), 
				id)));

	}

	/////////////////////////////////////////////////////////////////////////////
	// Convenience SQL methods
	/////////////////////////////////////////////////////////////////////////////  

	/**
	 * Returns the prefix query that selects all objects of the JPA object type. The 
	 * query should always be used with a {@link JPA_OBJECT_ALIAS} alias, which will be defined
	 * to resolve as the required objects.
	 * @return The prefix query.
	 */	
	protected String getSelectAllQuery() {

		// This uses the fully qualified class name, not the simple name. For JpaApplicationService
		// it gives "select jpaObj from <full class name> jpaObj". Callers append " where ..." or
		// an order by clause that refers to the alias.
		return (new StringBuilder()
		.append("select ")
		.append(JPA_OBJECT_ALIAS)
		.append(" from ")
		.append(getJpaObjectType().getName())
		.append(" ")
		.append(JPA_OBJECT_ALIAS))
		.toString();
	}

	/**
	 * Returns the prefix query that counts all objects of the JPA object type. The 
	 * query should always be used with a {@link JPA_OBJECT_ALIAS} alias, which will be defined
	 * to resolve as the required objects.
	 * @return The prefix query.
	 */	
	protected String getSelectCountQuery() {

		// This gives the same shape as the select-all prefix but selects count(jpaObj), so the
		// same where clauses can be appended.
		return (new StringBuilder()
		.append("select count(")
		.append(JPA_OBJECT_ALIAS)
		.append(") from ")
		.append(getJpaObjectType().getName())
		.append(" ")
		.append(JPA_OBJECT_ALIAS))
		.toString();
	}

	/**
	 * Returns the order by string for a sort direction. 
	 * @param dir asc if the direction is ascending, desc otherwise
	 * @return The string for place in an order by clause. 
	 */	
	private String getOrderByString(SortDirection dir) {
		// Any value other than ASCENDING, including null, sorts descending.
		return ((dir == SortDirection.ASCENDING) ? "asc" : "desc");
	}	

	/////////////////////////////////////////////////////////////////////////////
	// Overridables for custom query generation
	/////////////////////////////////////////////////////////////////////////////  
	/**
	 * Method to determine if a column has a custom mapping, instead of the default
	 * of {@link JPA_OBJECT_ALIAS}. Child objects should override
	 * {@link columnHasCustomMapping} and {@link getColumnCustomMapping} if required.
	 * @param columnName Name of column to check
	 * @return True, if there is a custom mapping, otherwise false is returned.
	 */
	protected boolean columnHasCustomMapping(String columnName) {
		// Overriding this to return true for a column also requires overriding
		// getColumnCustomMapping for it. generateOrderByClause calls that method for every column
		// reported here.
		return false;
	}

	/**
	 * Method to return the fully named column name path to use in the JPA query in the case
	 * that the column name does not exist on the JPA Object itself. Throws
	 * {@link UnsupportedOperationException} unless overridden.  
	 * @param columnName Name of column to get custom mapping for.
	 * @return Full column name path.
	 */
	protected String getColumnCustomMapping(String columnName) {
		throw new UnsupportedOperationException("Method should be overridden");
	}	

	/////////////////////////////////////////////////////////////////////////////
	// SQL methods
	/////////////////////////////////////////////////////////////////////////////  

	/** 
	 * Helper function for search listings in the DAOs.
	 * Returns a fragment of a SQL query used to order query results by specified 
	 * fields in a specified order.
	 * 
	 * @param orderFields The fields by which to order results.
	 * @param order      The order of the matching entry in orderFields.
	 * @return The order by clause, or a blank string if not needed.
	 */
	protected String generateOrderByClause(String[] orderFields, SortDirection[] order) {

		// Null orderFields gives an empty string, so the result can always be appended to a query.
		StringBuffer strbf = new StringBuffer();


		if (orderFields != null) {

			strbf.append(" ORDER BY ");    

			// When both arrays are given, they must pair up one to one. Two fields need two
			// directions.
			if (order != null && order.length != orderFields.length) {
				throw new IllegalArgumentException("order array length != field array length");
			}  

			for (int i=0; i<orderFields.length; i++) {
				if (i > 0) {
					strbf.append(", "); 
				}
				// Field names are concatenated into the query text, so only custom-mapped names or
				// dotted identifier paths are accepted. "name" and "owner.name" pass, while "name
				// desc" or "name;x" are rejected.
				if (!columnHasCustomMapping(orderFields[i]) && !isAttributePath(orderFields[i])) {
					throw new IllegalArgumentException("Invalid order field: " + orderFields[i]);
				}
				// Fields {"name", "id"} with {ASCENDING, DESCENDING} give " ORDER BY jpaObj.name
				// asc, jpaObj.id desc".
				strbf.append((columnHasCustomMapping(orderFields[i]) ? 
						getColumnCustomMapping(orderFields[i]) : (JPA_OBJECT_ALIAS + "." + orderFields[i])) + 
						" " + getOrderByString(order[i]));
			}
		}


		return (strbf.toString());
	}

	/**
	 * Checks that a field name is a (dotted) path of Java identifiers.
	 * @param field Field name to check
	 * @return True if every path segment is a Java identifier.
	 */
	private static boolean isAttributePath(String field) {
		if (field == null || field.isEmpty()) {
			return false;
		}
		// The -1 limit keeps trailing empty segments. "a." and "a..b" therefore fail the
		// empty-part check instead of being silently trimmed.
		for (String part : field.split("\\.", -1)) {
			// Character's Java identifier rules accept letters, digits after the first char, '_'
			// and '$'. Spaces, quotes, commas and parentheses are all rejected.
			if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))) {
				return false;
			}
			for (int j = 1; j < part.length(); j++) {
				if (!Character.isJavaIdentifierPart(part.charAt(j))) {
					return false;
				}
			}
		}
		return true;
	}

	/////////////////////////////////////////////////////////////////////////////
	// Conversion SQL methods
	/////////////////////////////////////////////////////////////////////////////  	
	/**
	 * Converts a collection of J JpaObjects to a list of native objects
	 * @param jpaCollection Collection of J JpaObject
	 * @return list list of native objects
	 */
	protected List<N> toNativeList(Collection<J> jpaCollection) {
		// A null collection gives null, not an empty list. Element order is kept, and null
		// elements map to null.
		List<N> nativeCollection = null;
		N nativeObj = null;
		if (jpaCollection != null) {
			nativeCollection = new ArrayList<N>(jpaCollection.size());
			for (J jpaObj : jpaCollection) {
				nativeCollection.add(toNativeObject(jpaObj));
			}
		}
		return nativeCollection;
	}
}
