/*
 * Stamps the update time on auditable objects before the usual save.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.identity.common.data.AuditableDataObject;

import java.util.Date;

import org.springframework.dao.DataAccessException;
import org.springframework.transaction.annotation.Transactional;

/**
 * Abstract Hibernate DAO implementation class for AuditableDataObjects
 *
 */
public abstract class AbstractHibernateAuditableDataObjectDaoImpl<T extends AuditableDataObject> extends AbstractHibernateDataObjectDaoImpl<T>  {

	@Override
	@Transactional
	public T save(T auditableDataObject) throws DataAccessException {
		// A creation time shows the object was saved before. New objects are saved without an
		// update time.
		if(auditableDataObject.getCreationTime() != null) { // update, not save
			auditableDataObject.setUpdateTime(new Date());
		}
		return super.save(auditableDataObject);
	}
}
