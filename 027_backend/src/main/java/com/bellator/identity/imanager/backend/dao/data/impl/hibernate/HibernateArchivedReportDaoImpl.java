/*
 * Reads, filters, pages, counts and bulk-updates archived reports through Hibernate, with
 * DefaultArchivedReport as the mapped class for every criteria and for the HQL delete. Listing
 * queries start from createOrderedCriteria and narrow by creation time, status, category (via a
 * join on reportConfiguration) or a free-text match, then page with startAt/maxResults, where a
 * negative startAt returns every row. A per-query alias set is passed to createOrderedCriteria and
 * createMatchCriteria so the category step can see whether a reportConfiguration join was already
 * created. init needs the transaction manager injected before it runs.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.ArchivedReport;
import com.bellator.identity.common.data.CustomReport;
import com.bellator.identity.common.data.DefaultArchivedReport;
import com.bellator.identity.common.data.ReportCategory;
import com.bellator.identity.common.data.SortDirection;
import com.bellator.identity.imanager.backend.dao.data.ArchivedReportDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.orm.hibernate3.HibernateTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class HibernateArchivedReportDaoImpl extends AbstractHibernateDataObjectDaoImpl<ArchivedReport>
		implements ArchivedReportDao {

	/**
	 * Used only by init to build its TransactionTemplate, so it must be set before init is called.
	 */
	private PlatformTransactionManager transactionManager;

	public PlatformTransactionManager getTransactionManager() {

		return transactionManager;
	}

	public void setTransactionManager(PlatformTransactionManager transactionManager) {

		this.transactionManager = transactionManager;
	}

	/**
	 * Moves reports from status 2 to status 3 through the "updateReportStatus" named query.
	 */
	public void init() {

		// The bulk status update runs in a transaction obtained from the injected manager rather
		// than through the @Transactional proxy; the row count returned by the callback is
		// discarded.
		TransactionTemplate tt = new TransactionTemplate(getTransactionManager());
		tt.execute(new TransactionCallback() {

			public Object doInTransaction(TransactionStatus status) {

				return getHibernateTemplate().execute(new HibernateCallback() {

					public Object doInHibernate(Session session) throws HibernateException, SQLException {

						Query query = session.getNamedQuery("updateReportStatus");
						// Parameters are positional, so which value is the old status and which is
						// the new one is fixed by the order of placeholders in the named query;
						// swapping these two calls reverses the update.
						query.setInteger(0, 2);

						query.setInteger(1, 3);
						return query.executeUpdate();
					}

				});
			}
		});
	}

	@Override
	public ArchivedReport save(ArchivedReport dataObject) throws DataAccessException {
		// An id of 0 marks an unsaved report; eager flushing makes the insert reach the database
		// during save. The mode is set on the shared template and stays in effect for later calls
		// through it.
		if (dataObject.getId() == 0) {
			getHibernateTemplate().setFlushMode(HibernateTemplate.FLUSH_EAGER);
		}
		return super.save(dataObject);
	}

	@Override
	protected Class getDataObjectClass() {
		return DefaultArchivedReport.class;
	}

	@Override
	protected String getQuickSearchColumnName() {

		// Any caller that asks for a single quick-search column gets this exception; text matching
		// for this class goes through createMatchCriteriaImpl.
		throw new UnsupportedOperationException("Quick search not available");
	}

	@Override
	protected Criteria createMatchCriteriaImpl(String match, Criteria criteria, Collection<String> aliases) {
		// An undefined match or a null criteria returns the criteria unchanged. Each join is
		// created only if its key is not yet in aliases, and the key is recorded afterwards; with
		// a null aliases set the joins are always created and nothing is recorded. The category
		// key is stored in dotted form although its alias is reportConfiguration_category.
		if (StringUtil.defined(match) && criteria != null) {
			if (aliases == null || !aliases.contains("reportConfiguration")) {
				criteria.createAlias("reportConfiguration", "reportConfiguration");
				if (aliases != null) {
					aliases.add("reportConfiguration");
				}
			}
			if (aliases == null || !aliases.contains("reportConfiguration.category")) {
				criteria.createAlias("reportConfiguration.category", "reportConfiguration_category");
				if (aliases != null) {
					aliases.add("reportConfiguration.category");
				}

			}
            // The user join is a left join, so reports without a user can still match on the other
            // fields. The two joins above are inner, so a match drops reports that lack a
            // configuration or category.
            if (aliases == null || !aliases.contains("user")) {
                criteria.createAlias("user", "user", Criteria.LEFT_JOIN);
                    if (aliases != null) {
                        aliases.add("user");
                    }

            }

			// Example: match "daily" keeps a report if any of configuration name, category name,
			// detailedStatus or user name contains "daily", ignoring case.
			Disjunction temp = Restrictions.disjunction();
            temp.add(Restrictions.ilike("reportConfiguration.name", "%" + match + "%"));
            temp.add(Restrictions.ilike("reportConfiguration_category.name", "%" + match + "%"));
            temp.add(Restrictions.ilike("detailedStatus", "%" + match + "%"));
            temp.add(Restrictions.ilike("user.name", "%" + match + "%"));
			criteria.add(temp);
		}
		return criteria;
	}

	@SuppressWarnings("unchecked")
	@Transactional
	public List<ArchivedReport> getByCategory(ReportCategory category) throws DataAccessException {
		DetachedCriteria criteria = createBasicCriteria(true, false);
		// Inner join, so only reports whose configuration belongs to the given category are
		// returned.
		criteria.createAlias("reportConfiguration", "reportConfiguration");
		criteria.add(Restrictions.eq("reportConfiguration.category", category));
		return getHibernateTemplate().findByCriteria(criteria);
	}

	@SuppressWarnings("unchecked")
	@Transactional
	public List<ArchivedReport> getByStatus(final Date startDate, final Date endDate, final ReportCategory category,
			final int reportStatus, final String[] orderByFieldNames, final SortDirection[] orderByDirection,
			final int startAt, final int maxResults) {

		return (List<ArchivedReport>) getHibernateTemplate().execute(new HibernateCallback() {

			public Object doInHibernate(Session session) throws HibernateException, SQLException {

				Collection<String> aliases = new HashSet<String>();
				Criteria criteria = createOrderedCriteria(false, orderByFieldNames, orderByDirection, session, aliases);
				
				// Date window: no dates means no filter; only startDate means creationTime >=
				// start; only endDate means <= end; both mean an inclusive between.
				if (startDate != null || endDate != null) {
					if (endDate == null) {
						criteria.add(Restrictions.ge("creationTime", startDate));
					} else if (startDate == null) {
						criteria.add(Restrictions.le("creationTime", endDate));
					} else {
						criteria.add(Restrictions.between("creationTime", startDate, endDate));
					}	
				}
				
				if (category != null) {
					criteria.createAlias("reportConfiguration", "reportConfiguration");
					criteria.add(Restrictions.eq("reportConfiguration.category", category));
				}
				criteria.add(Restrictions.eq("reportStatus", reportStatus));

				// A negative startAt disables paging. Otherwise maxResults must be positive; for
				// example, startAt 20 with maxResults 10 returns the 21st to 30th rows in the
				// chosen order.
				if (startAt >= 0) {
					if (maxResults <= 0) {
						throw new InvalidDataAccessApiUsageException("must return at least one record");
					}
					criteria.setMaxResults(maxResults);
					criteria.setFirstResult(startAt);
				}
				return criteria.list();
			}
		});
	}

	@Transactional
	public int deleteBetween(final Date from, final Date to) throws DataAccessException {

		return getHibernateTemplate().execute(new HibernateCallback<Integer>() {

			public Integer doInHibernate(Session session) throws HibernateException, SQLException {

				// HQL bulk delete keyed on the entity's simple class name; it runs directly in the
				// database and returns the deleted row count. The completionTime range includes
				// both ends.
				Query query = session.createQuery("delete from " + getDataObjectClass().getSimpleName() + " where completionTime between ? and ?");
				query.setTimestamp(0, from);
				query.setTimestamp(1, to);
				return query.executeUpdate();
			}
		});
	}

	@SuppressWarnings("unchecked")
	@Transactional
	public List<ArchivedReport> getByCustomReport(CustomReport report) throws DataAccessException {
		DetachedCriteria criteria = createBasicCriteria(true, false);
		// Compares the association with the given custom report, so only reports produced from
		// that configuration are returned.
		criteria.add(Restrictions.eq("reportConfiguration", report));
		return getHibernateTemplate().findByCriteria(criteria);
	}

	public List<ArchivedReport> getAll(boolean checkDirtyDeleted, String[] orderByFieldNames,
			SortDirection[] orderByDirection, int startAt, int maxResults) throws DataAccessException {
		// The cast picks the category overload; a null category adds no category filter there.
		return getAll(checkDirtyDeleted, (ReportCategory)null, orderByFieldNames, orderByDirection, startAt, maxResults);
	}
	
	@SuppressWarnings("unchecked")
	@Transactional
	public List<ArchivedReport> getAll(final boolean checkDirtyDeleted, final ReportCategory category, final String[] orderByFieldNames,
			final SortDirection[] orderByDirection, final int startAt, final int maxResults) throws DataAccessException {
		return (List<ArchivedReport>) getHibernateTemplate().execute(new HibernateCallback() {

			public Object doInHibernate(Session session) throws HibernateException, SQLException {

				Collection<String> aliases = new HashSet<String>();
				Criteria criteria = createOrderedCriteria(checkDirtyDeleted, orderByFieldNames, orderByDirection,
						session, aliases);
				if (category != null) {
					criteria.createAlias("reportConfiguration", "reportConfiguration");
					criteria.add(Restrictions.eq("reportConfiguration.category", category));
				}
                // Same paging rule as getByStatus: a negative startAt returns all rows, and a
                // non-negative one requires a positive page size.
                if (startAt >= 0) {
                    if (maxResults <= 0) {
                        throw new InvalidDataAccessApiUsageException("must return at least one record");
                    }
                    criteria.setMaxResults(maxResults);
                    criteria.setFirstResult(startAt);
                }
				return criteria.list();
			}
		});
	}

	public List<ArchivedReport> getByDate(Date startDate, Date endDate, ReportCategory category, 
			String[] orderByColumnNames, SortDirection[] orderByDirections, 
			int startAt, int maxRecordsPerPage) throws DataAccessException {
		// Delegates with a null match to the overload that also applies a text filter.
		return getByDate(null, startDate, endDate, category, orderByColumnNames, orderByDirections, startAt, maxRecordsPerPage);
	}
	@SuppressWarnings("unchecked")
	@Transactional
	public List<ArchivedReport> getByDate(final String match, final Date startDate, final Date endDate, final ReportCategory category, 
			final String[] orderByColumnNames, final SortDirection[] orderByDirections, 
			final int startAt, final int maxRecordsPerPage) throws DataAccessException {
		return (List<ArchivedReport>) getHibernateTemplate().execute(new HibernateCallback() {

			public Object doInHibernate(Session session) throws HibernateException, SQLException {

				Collection<String> aliases = new HashSet<String>();
				Criteria criteria = createOrderedCriteria(false, orderByColumnNames, 
						orderByDirections, session, aliases);
				
				// Both dates are always applied here, unlike getByStatus and countByDate, which
				// handle missing dates.
				criteria.add(Restrictions.between("creationTime", startDate, endDate));
				// Match restrictions go on before the category step so that step can reuse a
				// reportConfiguration join recorded in aliases instead of creating a second one.
				// Paging and listing then use the criteria returned by the match step.
				Criteria matchCriteria = createMatchCriteria(match, criteria, aliases);
                
				if (category != null) {
					if (!aliases.contains("reportConfiguration")) {
						criteria.createAlias("reportConfiguration", "reportConfiguration");
						if (aliases != null) {
							aliases.add("reportConfiguration");
						}
					}
					criteria.add(Restrictions.eq("reportConfiguration.category", category));
				}
                
				if (startAt >= 0) {
                    if (maxRecordsPerPage <= 0) {
                        throw new InvalidDataAccessApiUsageException("must return at least one record");
                    }
                    matchCriteria.setMaxResults(maxRecordsPerPage);
                    matchCriteria.setFirstResult(startAt);
                }
				return matchCriteria.list();
			}
		});
	}
	
	@Transactional
	public int countByDate(final String match, final Date startDate, final Date endDate, 
			final ReportCategory category) throws DataAccessException {
		
		// Count query: both dates must be non-null for the creation-time filter, and the rowCount
		// projection turns the result into a single row holding the total.
		final DetachedCriteria criteria = createBasicCriteria(true, false);
		if (startDate != null && endDate != null) {
			criteria.add(Restrictions.between("creationTime", startDate, endDate));
		}
		criteria.setProjection(Projections.rowCount());
		final Collection<String> aliases = new ArrayList<String>();

		List results = (List)getHibernateTemplate().execute(new HibernateCallback() {
            public Object doInHibernate(Session session) throws HibernateException, SQLException {

                // The executable criteria is created from the detached one inside the session
                // callback, and the match restrictions and joins are added to it there.
                Criteria matchCriteria = createMatchCriteria(match, criteria.getExecutableCriteria(session), aliases);
                if (category != null) {
                    if (aliases == null || !aliases.contains("reportConfiguration")) {
                        criteria.createAlias("reportConfiguration", "reportConfiguration");
                        if (aliases != null) {
                            aliases.add("reportConfiguration");
                        }
                    }
                    criteria.add(Restrictions.eq("reportConfiguration.category", category));
                }
                return matchCriteria.list();
            }
        });
		// The count arrives as the only element of the result list; it is read through Number, so
		// any numeric type Hibernate returns is converted to int.
		return ((Number)results.get(0)).intValue();

	}
}
