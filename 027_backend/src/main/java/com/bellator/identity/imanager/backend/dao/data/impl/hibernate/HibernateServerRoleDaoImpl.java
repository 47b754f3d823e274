/*
 * Looks up server roles by description on top of the generic Hibernate DAO. It maps the ServerRole
 * class directly and returns true from the base class's doEagerFlush hook.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.identity.common.data.ServerRole;
import com.bellator.identity.imanager.backend.dao.data.ServerRoleDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.transaction.annotation.Transactional;

/**
 * Persist server roles in the database and implement CRUD operations
 * on persisted server roles.
 *
 */
public class HibernateServerRoleDaoImpl
    extends AbstractHibernateDaoImpl<ServerRole>
    implements ServerRoleDao
{    
    @SuppressWarnings("unchecked")
    @Override
    @Transactional
    public ServerRole getByDescription(final String description) 
        throws DataAccessException
    {
        // Starts from the inherited basic criteria and narrows it to an exact description.
        final DetachedCriteria criteria = createBasicCriteria(true, true);
        criteria.add(Restrictions.eq("description", description));
        final List<ServerRole> value = (List<ServerRole>)getHibernateTemplate().findByCriteria(criteria);
        // Description is treated as unique. Two or more hits raise
        // DataIntegrityViolationException, no hit returns null, and one hit returns that role.
        if (value.size() > 1)
            throw new DataIntegrityViolationException("Found more than one role with description "+ description);
        
        return (value.size() > 0) ? value.get(0) : null;
    }
    
    @Override
    protected boolean doEagerFlush() {
        return true;
    }

    @Override
    protected Class getDataObjectClass() {
        return ServerRole.class;
    }
}
