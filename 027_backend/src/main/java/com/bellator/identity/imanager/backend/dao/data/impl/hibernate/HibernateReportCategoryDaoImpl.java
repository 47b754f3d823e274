/*
 * Stores report categories and finds them by exact name or by a case-insensitive search over name
 * and description. Deleting a category also deletes the custom reports filed under it, through the
 * injected custom report DAO.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.CustomReport;
import com.bellator.identity.common.data.DefaultReportCategory;
import com.bellator.identity.common.data.ReportCategory;
import com.bellator.identity.imanager.backend.dao.data.CustomReportDao;
import com.bellator.identity.imanager.backend.dao.data.ReportCategoryDao;

import java.util.Collection;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.transaction.annotation.Transactional;

public class HibernateReportCategoryDaoImpl extends AbstractHibernateDataObjectDaoImpl<ReportCategory> implements ReportCategoryDao {
    private CustomReportDao customReportDao;

    @Override
    protected Class getDataObjectClass() {
        return DefaultReportCategory.class;
    }

    @Override
    protected String getQuickSearchColumnName() {
        return "name";
    }

    /**
     * Either field may contain the text, so "net" matches a category named "Network" or one whose
     * description mentions "internet".
     */
    @Override
    protected Criteria createMatchCriteriaImpl(String match, Criteria criteria, Collection<String> aliases) {
        if (StringUtil.defined(match) && criteria != null) {
            Disjunction temp = Restrictions.disjunction();
            temp.add(Restrictions.ilike("name", "%" + match + "%"));
            temp.add(Restrictions.ilike("description", "%" + match + "%"));
            criteria.add(temp);
        }
        return criteria;
    }

    /**
     * The category's custom reports are deleted first, so none is left referring to the removed
     * category. A null report list is skipped, and customReportDao must be set before this call.
     */
    @Transactional
    @Override
    public void delete(ReportCategory dataObject) throws DataAccessException {
        List<CustomReport> reports = customReportDao.getByCategory(dataObject);
        if(reports != null) {
            customReportDao.deleteAll(reports);
        }
        super.delete(dataObject);
    }

    /**
     * Matches the name by equality, unlike the case-insensitive search. No match returns null, and
     * more than one match throws IncorrectResultSizeDataAccessException with expected size 1 and
     * the actual count.
     */
    @Transactional
    @Override
    public ReportCategory getByName(String name) throws DataAccessException {
        DetachedCriteria criteria = createBasicCriteria(true, false);
        criteria.add(Restrictions.eq("name", name));
        List<ReportCategory> categories = (List<ReportCategory>)getHibernateTemplate().findByCriteria(criteria);
        if(categories.size() > 1) {
            throw new IncorrectResultSizeDataAccessException(1, categories.size());
        }
        return categories.size() > 0?categories.get(0):null;
    }

    public CustomReportDao getCustomReportDao() {
        return customReportDao;
    }

    /**
     * Must be set before delete is called, since delete reads it directly.
     */
    public void setCustomReportDao(CustomReportDao customReportDao) {
        this.customReportDao = customReportDao;
    }
}
