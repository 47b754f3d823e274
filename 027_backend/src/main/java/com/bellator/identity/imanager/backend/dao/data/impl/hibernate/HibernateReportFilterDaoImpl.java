/*
 * Supplies the Hibernate data-object DAO base class with the report filter entity class, the
 * quick-search column and a free-text match rule, and adds a lookup by exact name. The inherited
 * createBasicCriteria gives the starting criteria that getByName narrows.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.DefaultReportFilter;
import com.bellator.identity.common.data.ReportFilter;
import com.bellator.identity.imanager.backend.dao.data.ReportFilterDao;

import java.util.Collection;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.springframework.dao.DataAccessException;
import org.springframework.transaction.annotation.Transactional;

/**
* Persist report filter configuration in the database and implement CRUD operations
* on persisted report filter configurations.
*
*/
public class HibernateReportFilterDaoImpl
    extends AbstractHibernateDataObjectDaoImpl<ReportFilter>
    implements ReportFilterDao
{
    
    @Override
    protected Class getDataObjectClass() {
        // The mapped class returned for the ReportFilter type.
        return DefaultReportFilter.class;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Criteria createMatchCriteriaImpl(String match, Criteria result, Collection<String> activeAliases) {
        // If StringUtil.defined rejects the match, or the criteria is null, the criteria comes
        // back unchanged and no filtering applies.
        if (StringUtil.defined(match) && (result != null)) {
            // A row matches when either field contains the text, case-insensitively, so "net"
            // finds a name "Internet" or a description holding "NET". The % and _ characters in
            // match are not escaped and act as LIKE wildcards.
            final Disjunction temp = Restrictions.disjunction();
            temp.add(Restrictions.ilike("name", "%"+match+"%"));
            temp.add(Restrictions.ilike("description", "%"+match+"%"));
            result.add(temp);
        }
        
        return result;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    @Transactional
    public List<ReportFilter> getByName(final String name) 
        throws DataAccessException 
    {
        // Exact equality on name, unlike the substring match above. Every row with that name is
        // returned, so the list may be empty or hold more than one filter.
        final DetachedCriteria criteria = createBasicCriteria(true, false);
        criteria.add(Restrictions.eq("name", name));
        return (List<ReportFilter>)getHibernateTemplate().findByCriteria(criteria);
    }
    
    @Override
    protected String getQuickSearchColumnName()
    {
        // Quick search uses name, one of the two columns the free-text match covers.
        return "name";
    }
}
