/*
 * Reads and writes custom reports through Hibernate criteria built on the inherited basic-criteria
 * helper. Listing and counting pass a free-text match through createMatchCriteriaImpl, which
 * searches report name, description and category name, and can narrow the results by category;
 * getAll also adds ordering and paging. Saving tags the report's schedule with the report id and,
 * for a new report, flushes the session and reloads the report. Deleting first removes the
 * report's archived reports through the injected ArchivedReportDao, which must be set before
 * delete is called.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.ArchivedReport;
import com.bellator.identity.common.data.CustomReport;
import com.bellator.identity.common.data.DefaultCustomReport;
import com.bellator.identity.common.data.ReportCategory;
import com.bellator.identity.common.data.SortDirection;
import com.bellator.identity.imanager.backend.dao.data.ArchivedReportDao;
import com.bellator.identity.imanager.backend.dao.data.CustomReportDao;
import com.bellator.identity.imanager.backend.dao.data.impl.hibernate.expression.NoWildcardLikeExpression;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.transaction.annotation.Transactional;

@Deprecated
public class HibernateCustomReportDaoImpl extends
    AbstractHibernateDataObjectDaoImpl<CustomReport> implements
    CustomReportDao
{
  /**
   * The DAO to access archived reports
   */
  private ArchivedReportDao archivedReportDao;

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.bellator.identity.imanager.backend.dao.data.impl.hibernate
   * .AbstractHibernateDataObjectDaoImpl#getDataObjectClass()
   */
  @SuppressWarnings("unchecked")
  @Override
  protected Class getDataObjectClass()
  {
    // Names DefaultCustomReport, not the CustomReport interface, as the persistent class.
    return DefaultCustomReport.class;
  }

  
  public int countAll(final ReportCategory category, final String match) throws DataAccessException
  {
    // The row-count projection turns the query into a single count instead of loading reports; the
    // executable Criteria is built inside the callback because a DetachedCriteria needs a live
    // Session to run.
    final DetachedCriteria criteria = createBasicCriteria(true, false);
    criteria.setProjection(Projections.rowCount());
    
    List results = (List) getHibernateTemplate().execute(new HibernateCallback()
    {
      public Object doInHibernate(Session session) throws HibernateException, SQLException
      {
        Criteria matchCriteria = createMatchCriteria(match, criteria.getExecutableCriteria(session), null);
        if (category != null)
          criteria.add(Restrictions.eq("category", category));
        
        return matchCriteria.list();
      }
    });
    
    // The count comes back as a one-element list holding a Number; reading it through Number
    // avoids depending on the exact numeric type.
    return ((Number)results.get(0)).intValue();
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see
   * com.bellator.identity.imanager.backend.dao.data.impl.hibernate
   * .AbstractHibernateDataObjectDaoImpl#getQuickSearchColumnName()
   */
  @Override
  protected String getQuickSearchColumnName()
  {
    // Quick searches match against the report's name property.
    return "name";
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.bellator.identity.imanager.backend.dao.data.impl.hibernate
   * .AbstractHibernateDataObjectDaoImpl#
   * createMatchCriteriaImpl(java.lang.String,
   * org.hibernate.Criteria, java.util.Collection)
   */
  @Override
  protected Criteria createMatchCriteriaImpl(String match, Criteria criteria,
      Collection<String> aliases)
  {
    if (StringUtil.defined(match) && criteria != null)
    {
      // Hibernate rejects the same alias created twice on one Criteria, so the category join is
      // added only when the shared aliases set does not already hold it, and it is recorded there
      // for later steps; with a null set the join is always added.
      if (aliases == null || !aliases.contains("category"))
      {
        criteria.createAlias("category", "category");
        if (aliases != null)
          aliases.add("category");
      }

      // A report matches when any of the three fields contains the text, ignoring case; match
      // "pay" becomes "%pay%" and hits a name such as "Payroll summary" or a category named
      // "Payments".
      Disjunction temp = Restrictions.disjunction();
      temp.add(Restrictions.ilike("name", "%" + match + "%"));
      temp.add(Restrictions.ilike("description", "%" + match + "%"));
      temp.add(Restrictions.ilike("category.name", "%" + match + "%"));

      criteria.add(temp);
    }

    // When match is not defined or criteria is null, criteria is returned unchanged.
    return criteria;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.bellator.identity.imanager.backend.dao.data.CustomReportDao
   * #getByCategory
   * (com.bellator.identity.common.data.ReportCategory)
   */
  @Transactional
  public List<CustomReport> getByCategory(ReportCategory category)
      throws DataAccessException
  {
    DetachedCriteria criteria = createBasicCriteria(true, false);
    criteria.add(Restrictions.eq("category", category));

    return getHibernateTemplate().findByCriteria(criteria);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.bellator.identity.imanager.backend.dao.data.
   * CustomReportDao#getByNameAndCategory(java.lang.String,
   * com.bellator.identity.common.data.ReportCategory)
   */
  @Transactional
  public CustomReport getByNameAndCategory(String name, ReportCategory category)
      throws DataAccessException
  {
    DetachedCriteria criteria = createBasicCriteria(true, false);
    criteria.add(Restrictions.eq("category", category));
    // The name is compared case-insensitively through NoWildcardLikeExpression, within the given
    // category only.
    criteria.add(NoWildcardLikeExpression.ilike("name", name));

    List<CustomReport> reports = getHibernateTemplate().findByCriteria(
        criteria);
    // A name may appear at most once per category: two or more hits throw
    // IncorrectResultSizeDataAccessException(1, n), and no hit returns null.
    if (reports.size() > 1)
      throw new IncorrectResultSizeDataAccessException(1, reports.size());

    return reports.size() > 0 ? reports.get(0) : null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.bellator.identity.imanager.backend.dao.data.
   * CustomReportDao#delete
   * (com.bellator.identity.common.data.CustomReport)
   */
  @Transactional
  public void delete(CustomReport dataObject) throws DataAccessException
  {
    // The report's archived reports are deleted before the report itself, inside the same
    // transaction; a null list means there is nothing to remove.
    List<ArchivedReport> reports = archivedReportDao.getByCustomReport(dataObject);
    if (reports != null)
      archivedReportDao.deleteAll(reports);

    super.delete(dataObject);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.bellator.identity.imanager.backend.dao.data.CustomReportDao
   * #save
   * (com.bellator.identity.common.data.CustomReport)
   */
  @Transactional
  public CustomReport save(CustomReport dataObject) throws DataAccessException
  {
    if (log.isTraceEnabled())
      log.trace("Saving custom report: " + dataObject);

    // Id 0 marks an unsaved report, so this must be read before the first save assigns an id.
    boolean isNew = dataObject.getId() == 0;

    CustomReport report = super.save(dataObject);

    /*
     * If this custom report executes on a schedule then add the custom report
     * id to the schedule so that we find it later
     */
    if (report.getSchedule() != null
        && (report.getSchedule().getAttributes() == null || !report
            .getSchedule().getAttributes()
            .containsKey("CUSTOM_REPORT_ID")))
    {
      // The attribute map is replaced by a new one holding only the report id, which exists only
      // after the first save, so a second save is needed to store it; e.g. a new report saved as
      // id 42 gets CUSTOM_REPORT_ID "42".
      Map<String, String> attributes = new HashMap<String, String>();
      attributes.put("CUSTOM_REPORT_ID", String.valueOf(report.getId()));
      report.getSchedule().setAttributes(attributes);

      report = super.save(report);
    }

    if (isNew)
    {
      /*
       * Flush out the changes to ensure foreign keys are added and 
       * reload the object
       */
      if (log.isTraceEnabled())
        log.trace("Flushing save/update");
      // Flushing writes the pending inserts to the database, so the reload by id sees the stored
      // rows and their keys.
      getHibernateTemplate().getSessionFactory().getCurrentSession().flush();

      report = getById(report.getId());
    }

    return report;
  }

  public ArchivedReportDao getArchivedReportDao()
  {
    return archivedReportDao;
  }

  public void setArchivedReportDao(ArchivedReportDao archivedReportDao)
  {
    this.archivedReportDao = archivedReportDao;
  }

  @Transactional
  public List<CustomReport> getAll(final boolean checkDirtyDeleted,
      final ReportCategory category, final String match,
      final String[] orderByFieldNames, final SortDirection[] orderByDirection,
      final int startAt, final int maxRecords) throws DataAccessException
  {
    return (List<CustomReport>) getHibernateTemplate().execute(
        new HibernateCallback()
        {
          public Object doInHibernate(Session session)
              throws HibernateException, SQLException
          {
            // One aliases set is shared by the ordering and match steps, so an alias that either
            // step creates is known to the other and is not created twice.
            Collection<String> aliases = new HashSet<String>();
            Criteria criteria = createOrderedCriteria(checkDirtyDeleted,
                orderByFieldNames, orderByDirection, session, aliases);
            Criteria matchCriteria = createMatchCriteria(match, criteria, aliases);
            
            if (category != null)
              matchCriteria.add(Restrictions.eq("category", category));

            // Paging applies only when startAt is 0 or more; a negative startAt returns every
            // match and ignores maxRecords. E.g. startAt 20 with maxRecords 10 returns the 21st to
            // the 30th rows.
            if (startAt >= 0)
            {
              // With paging on, a maxRecords of zero or less throws
              // InvalidDataAccessApiUsageException.
              if (maxRecords <= 0)
                throw new InvalidDataAccessApiUsageException(
                    "must return at least one record");

              matchCriteria.setMaxResults(maxRecords);
              matchCriteria.setFirstResult(startAt);
            }

            return matchCriteria.list();
          }
        });
  }
}
