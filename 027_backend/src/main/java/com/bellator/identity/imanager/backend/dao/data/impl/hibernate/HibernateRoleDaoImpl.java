/*
 * Supplies the Hibernate data-object DAO base class with the role entity class, a name-based quick
 * search and free-text match, and adds a lookup by exact name. getByName starts from the inherited
 * createBasicCriteria and narrows it.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.DefaultRole;
import com.bellator.identity.common.data.Role;
import com.bellator.identity.imanager.backend.dao.data.RoleDao;

import java.util.Collection;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.springframework.dao.DataAccessException;
import org.springframework.transaction.annotation.Transactional;

/**
 * Persist role configuration in the database and implement CRUD operations
 * on persisted role configurations.
 *
 */
public class HibernateRoleDaoImpl
	extends AbstractHibernateDataObjectDaoImpl<Role>
	implements RoleDao
{
	@Override
	protected Class getDataObjectClass() {
		return DefaultRole.class;
	}

    @SuppressWarnings("unchecked")
    @Override
    protected Criteria createMatchCriteriaImpl(String match, Criteria result, Collection<String> activeAliases) {
        // An undefined match or a null criteria leaves the criteria as it is.
        if (StringUtil.defined(match) && (result != null)) {
            // The disjunction holds a single term, so it acts as a plain case-insensitive
            // substring test on name. For example, "adm" finds "Admin".
            final Disjunction temp = Restrictions.disjunction();
            temp.add(Restrictions.ilike("name", "%"+match+"%"));
            result.add(temp);
        }
        
        return result;
    }
    
    @Override
    protected String getQuickSearchColumnName()
    {
        // Quick search uses the same column as the free-text match.
        return "name";
    }
    
    @SuppressWarnings("unchecked")
    @Override
    @Transactional
    public List<Role> getByName(final String name) 
    	throws DataAccessException 
    {
        // Exact match on name. All hits are returned, so the caller must handle an empty list or
        // more than one role.
        final DetachedCriteria criteria = createBasicCriteria(true, false);
        criteria.add(Restrictions.eq("name", name));
        return (List<Role>)getHibernateTemplate().findByCriteria(criteria);
    }
}
