/*
 * Hibernate DAO base class whose constructor gives each subclass instance a protected logger named
 * after its concrete runtime class.
 */
package com.bellator.identity.common.backend.dao;

import com.bellator.common.logging.LoggingObject;

import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public abstract class AbstractDao
        extends HibernateDaoSupport {
    protected LoggingObject log = null;
    
    protected AbstractDao() {
        log = LoggingObject.createLog(this.getClass());
    }
}
