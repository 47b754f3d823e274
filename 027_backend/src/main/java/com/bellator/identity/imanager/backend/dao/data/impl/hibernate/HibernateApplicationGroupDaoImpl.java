/*
 * Stores application groups through the generic Hibernate data object DAO, mapped to
 * DefaultApplicationGroup and quick searched by name, stamping the update time of groups that
 * already have an id before each save.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.identity.common.data.ApplicationGroup;
import com.bellator.identity.common.data.DefaultApplicationGroup;
import com.bellator.identity.imanager.backend.dao.data.ApplicationGroupDao;

import java.util.Date;

import org.springframework.transaction.annotation.Transactional;

/**
 * Hibernate based implementation of an application group data object.
 */
public class HibernateApplicationGroupDaoImpl<T extends ApplicationGroup> 
    extends AbstractHibernateDataObjectDaoImpl<T> 
    implements ApplicationGroupDao<T> {
    /**
     * {@inheritDoc}
     */
    @Override
    protected Class getDataObjectClass() {
        return DefaultApplicationGroup.class;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected String getQuickSearchColumnName() {
        return "name";
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public T save(T dataObject) {
        // An id above 0 gets the update time set to the current time before saving; an id of 0 or
        // less keeps whatever update time the object already carries.
        if (dataObject.getId() > 0) {
            dataObject.setUpdateTime(new Date());
        }
        if (log.isDebugEnabled()) {
            log.debug("Saving application group with update time: " + dataObject.getUpdateTime());
        }
        return super.save(dataObject);
    }
}
