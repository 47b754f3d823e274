package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.ChargePlan;
import com.bellator.identity.common.data.DefaultChargePlan;
import com.bellator.identity.common.data.DefaultPolicy;
import com.bellator.identity.common.data.MeterFactor;
import com.bellator.identity.common.data.Strings;
import com.bellator.identity.imanager.backend.dao.data.ChargePlanDao;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.transaction.annotation.Transactional;

/**
 * DAO for charge plans. When dirty status tracking is on, deletion is deferred while policies
 * still use a plan.
 */
public class HibernateChargePlanDaoImpl extends AbstractDirtyDaoImpl<ChargePlan> implements ChargePlanDao {

	@SuppressWarnings("unchecked")
	public ChargePlan getByName(String levelName) throws DataAccessException {
		// delete_time is null excludes deleted plans. Two or more live plans with the same name
		// throw an exception. No match returns null.
		List<ChargePlan> plans = getHibernateTemplate().find(" from " + getDataObjectClass().getName() + " where name = ? and delete_time is null",
				new Object[]{levelName});
		if (plans.size() > 1) {
			throw new IncorrectResultSizeDataAccessException(1, plans.size());
		}
		return plans.size() > 0 ? plans.get(0) : null;
	}

	@Override
	protected Class getDataObjectClass() {
		return DefaultChargePlan.class;
	}
	
	
    @SuppressWarnings("unchecked")
	@Transactional
    public void cleanupDirtyStatus() throws DataAccessException {
		if (!isDoDirtyStatus()) {
			return;
		}
		// determine which charge plans are used by dirty policies so they are not deleted or updated
		DetachedCriteria criteria = DetachedCriteria.forClass(DefaultPolicy.class);
		Disjunction temp = Restrictions.disjunction();
		temp.add(Restrictions.eq("dirtyStatusId", 1));
		temp.add(Restrictions.eq("dirtyStatusId", 2));
		temp.add(Restrictions.eq("dirtyStatusId", 3));
		criteria.add(temp);
		// Grouping on the charge plan id yields each plan id once. Policies without a charge plan
		// group under a null id.
		criteria.setProjection(Projections.groupProperty("chargePlan.id"));
		List plans = getHibernateTemplate().findByCriteria(criteria);

    	// update non-deleted objects
		DetachedCriteria updateCriteria = createBasicCriteria(true, false);
		// The exclusion is skipped when there are no ids or the first id is null.
		if (!plans.isEmpty() && plans.get(0) != null) {
			updateCriteria.add(Restrictions.not(Restrictions.in("id", plans)));
		}
		updateCriteria.add(Restrictions.or(Restrictions.eq("dirtyStatusId", 2), 
				Restrictions.eq("dirtyStatusId", 1)));
		List<ChargePlan> updates = (List<ChargePlan>)getHibernateTemplate().execute(new HibernateCallback() {
			public Object doInHibernate(Session session) throws HibernateException, SQLException {

				Criteria executable = updateCriteria.getExecutableCriteria(session);
				// UPGRADE locks the selected rows for update, so the status change and delete are
				// not raced by concurrent writers.
				executable.setLockMode(LockMode.UPGRADE);
				return executable.list();
			}
		});
		for(Iterator<ChargePlan> updateIterator = updates.iterator(); updateIterator.hasNext(); ) {
			ChargePlan plan = updateIterator.next();
			if (plan != null) {
				if (log.isDebugEnabled()) {
					log.debug("Clearing dirty status for charge plan with id: " + plan.getId());
				}
				// Status 0 means clean. Plans still referenced by dirty policies were excluded
				// above and keep their status.
				plan.setDirtyStatusId(0);
		        super.save(plan);
			}
		}

		// delete cascade any objects marked as dirty deleted
		DetachedCriteria deleteCriteria = createBasicCriteria(true, false);
		if (!plans.isEmpty() && plans.get(0) != null) {
			deleteCriteria.add(Restrictions.not(Restrictions.in("id", plans)));
		}
		deleteCriteria.add(Restrictions.eq("dirtyStatusId", 3));
		List<ChargePlan> deletes = (List<ChargePlan>) getHibernateTemplate().execute(new HibernateCallback() {
			public Object doInHibernate(Session session) throws HibernateException, SQLException {

				Criteria executable = deleteCriteria.getExecutableCriteria(session);
				executable.setLockMode(LockMode.UPGRADE);
				return executable.list();
			}
		});

		for(Iterator<ChargePlan> deleteIterator = deletes.iterator(); deleteIterator.hasNext(); ) {
			ChargePlan plan = deleteIterator.next();
			if (plan != null) {
				if (log.isDebugEnabled()) {
					log.debug("Removing dirty deleted charge plan with id: " + plan.getId());
				}
				// The delete is cascaded through "chargePlan" to its dependents.
				deleteCascade("chargePlan", plan);
			}
		}

    }
    
	@Transactional
	@Override
	public void delete(ChargePlan dataObject) throws DataAccessException {
		// A plan that is used by a policy and has status 0 or 2 is only marked deleted (status 3)
		// together with its policies. cleanupDirtyStatus removes it later. Any other plan,
		// including one with status 1, is deleted at once.
		if (isDoDirtyStatus() && (dataObject.getDirtyStatusId() == 0 || dataObject.getDirtyStatusId() == 2) 
				&& isInPolicy("chargePlan", dataObject, true)) {
			if (log.isDebugEnabled()) {
				log.debug("Marking charge plan dirty deleted");
			}
			markPolicyDirty("chargePlan", dataObject, 3);
			dataObject.setDirtyStatusId(3);
			super.save(dataObject);
		}
		else {
			if (log.isDebugEnabled()) {
				log.debug("Fully deleting charge plan object");
			}
			deleteCascade("chargePlan", dataObject);
		}
	}

	/**
	 * Creates a Hibernate <code>Criteria</code> instance that when applied will perform a quick search on
	 * records of the data object class.
	 *
	 * @param match A string that contains the text to be matched against all fields/properties in the
	 *              matched column.
	 * @param criteria A <code>Criteria</code> object that has been previously constructed containing columns to return
	 *                 by search and any other desired search criteria.
	 * @see org.hibernate.Criteria
	 *
	 * @return The <code>Criteria</code> object that when applied should perform the quick search.
	 */
	protected Criteria createMatchCriteriaImpl(String match, Criteria criteria, Collection<String> aliases) {
		if (StringUtil.defined(match) && criteria != null) {
			Disjunction temp = Restrictions.disjunction();
			temp.add(Restrictions.ilike("name", "%" + match + "%"));
			try {
				// A numeric match also tests the numeric columns. The quantity test uses the
				// truncated value, e.g. "2.7" tests unitCost = 2.7 and unitQuantity = 2.
				float value = Float.parseFloat(match);
				temp.add(Restrictions.eq("unitCost", value));
				temp.add(Restrictions.eq("unitQuantity", (int) value));
			}
			catch (Exception e) {
				// not a number, so numeric columns are not matched
			}
			// The match text is compared, ignoring case, against each meter's display label. Text
			// found in a label selects that meter. Several meters can match at once, e.g. a
			// fragment common to both bandwidth labels.
			if (Strings.getString("MeterFactor.perConnectionCount").toLowerCase().contains(match.toLowerCase())) {
				temp.add(Restrictions.eq("unitMeter", MeterFactor.PER_CONNECTION_COUNT));
			}
			if (Strings.getString("MeterFactor.perConnectionHour").toLowerCase().contains(match.toLowerCase())) {
				temp.add(Restrictions.eq("unitMeter", MeterFactor.PER_CONNECTION_HOUR));
			}
			if (Strings.getString("MeterFactor.perConnectionMinute").toLowerCase().contains(match.toLowerCase())) {
				temp.add(Restrictions.eq("unitMeter", MeterFactor.PER_CONNECTION_MINUTE));
			}
			if (Strings.getString("MeterFactor.perConnectionSecond").toLowerCase().contains(match.toLowerCase())) {
				temp.add(Restrictions.eq("unitMeter", MeterFactor.PER_CONNECTION_SECOND));
			}
			if (Strings.getString("MeterFactor.perBandwidthGB").toLowerCase().contains(match.toLowerCase())) {
				temp.add(Restrictions.eq("unitMeter", MeterFactor.PER_BANDWIDTH_GB));
			}
			if (Strings.getString("MeterFactor.perBandwidthMB").toLowerCase().contains(match.toLowerCase())) {
				temp.add(Restrictions.eq("unitMeter", MeterFactor.PER_BANDWIDTH_MB));
			}

			criteria.add(temp);
		}
		return criteria;
	}

	/**
	 * Specifies the column of the data object class table that is to be used for all quick searches of
	 * data object records.
	 *
	 * @return The column used for quick searches.
	 */
	@Override
	protected String getQuickSearchColumnName() {
		return "name";
	}
}
