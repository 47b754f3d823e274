/*
 * Provides generic Hibernate data access for DataObject subclasses: id lookups that can filter
 * soft-deleted and dirty-deleted rows, row-locking reads, bulk deletes, saves, counts and a
 * case-insensitive name search. Most reads start from createBasicCriteria in the parent class and
 * then add id, special-object or match restrictions before running through the Hibernate template.
 * Subclasses must name the quick-search column, and they can opt into merging on save or change
 * the count projection. Deletes and saves end with flushAndClearIfNecessary, and each save also
 * publishes an ObjectSaveEvent on the EventBus.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.identity.common.data.AuditableDataObject;
import com.bellator.identity.common.data.DataObject;
import com.bellator.identity.common.data.Dirty;
import com.bellator.identity.common.data.SoftDeletableDataObject;
import com.bellator.identity.imanager.backend.dao.data.DataObjectDao;
import com.bellator.identity.imanager.backend.event.ObjectSaveEvent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.bushe.swing.event.EventBus;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.transaction.annotation.Transactional;

/**
 * Abstract Hibernate implementation of DataObjectDao.
 * 
 */
public abstract class AbstractHibernateDataObjectDaoImpl<T extends DataObject> extends AbstractHibernateDaoImpl<T>
        implements DataObjectDao<T> {

    /**
     * No view is supported here, so a caller that checks this first avoids the exception thrown by
     * refreshView.
     */
    @Override
    public boolean hasView() {
        return false;
    }

    @Override
    public void refreshView() {
        throw new UnsupportedOperationException("View support not implemented");
    }

    @Override
    public void deleteAll(final Collection<T> dataObjects) {
        if (dataObjects != null && !dataObjects.isEmpty()) {
            // Only the ids are kept, because they feed the single IN list of one bulk HQL
            // statement instead of one delete per object.
            final Collection<Integer> ids = dataObjects.parallelStream().map(DataObject::getId)
                    .collect(Collectors.toList());
            getHibernateTemplate().execute(new HibernateCallback<Integer>() {
                @Override
                public Integer doInHibernate(Session session) throws HibernateException, SQLException {

                    String hql = null;
                    // Soft-deletable classes keep their rows and only stamp deleteTime;
                    // quickSearch, for example, then skips rows whose deleteTime is set.
                    if (SoftDeletableDataObject.class.isAssignableFrom(getDataObjectClass())) {
                        hql = "Update " + getDataObjectClass().getSimpleName() + " set deleteTime=current_timestamp() where id in (:ids)";
                    } else {
                        hql = "Delete  " + getDataObjectClass().getSimpleName() + " where id in (:ids)";
                    }
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("deleteAll(), size {}, query {}", ids.size(), hql);
                    }
                    // A bulk HQL statement like this does not update entities already loaded in
                    // the session, which is one reason the flush-and-clear step follows.
                    Query query = session.createQuery(hql);
                    query.setParameterList("ids", ids);
                    return query.executeUpdate();
                }
            });
        }
        // This runs even when the collection is null or empty and nothing was deleted.
        flushAndClearIfNecessary();
    }

    @Transactional
    @Override
    public T getById(int id) throws DataAccessException {
        // By default, both soft-deleted and dirty-deleted objects are filtered out.
        return getById(id, true);
    }

    @Transactional
    @Override
    public T getById(int id, boolean checkDirtyDeleted) throws DataAccessException {
        return getById(id, true, checkDirtyDeleted);
    }

    @Transactional
    @Override
    public T getById(final int id, boolean checkSoftDeleted, boolean checkDirtyDeleted) throws DataAccessException {
        // The id restriction is added to the shared basic criteria, so the deletion filters still
        // apply and a filtered-out object comes back as null.
        final DetachedCriteria criteria = createBasicCriteria(checkSoftDeleted, checkDirtyDeleted);
        criteria.add(Restrictions.idEq(id));
        List<T> objects = getHibernateTemplate().findByCriteria(criteria);
        // Zero matches return null, and two or more matches for one id raise an error instead of
        // returning the first.
        if (objects.size() > 1) {
            throw new IncorrectResultSizeDataAccessException("More than one object found for id = " + id, 1, objects.size());
        }
        return objects.size() == 1 ? objects.get(0) : null;
    }

    @Override
    @Transactional
    public T getForUpdate(final int id) throws DataAccessException {
        // Both deletion filters are always on here, so an object that is deleted in either sense
        // cannot be locked.
        final DetachedCriteria criteria = createBasicCriteria(true, true);
        criteria.add(Restrictions.idEq(id));
        List<T> objects = getHibernateTemplate().execute(new HibernateCallback<List<T>>() {
            @Override
            public List<T> doInHibernate(Session session) throws HibernateException, SQLException {
                Criteria executable = criteria.getExecutableCriteria(session);
                // UPGRADE asks the database for a pessimistic row lock, which is held until the
                // surrounding transaction ends.
                executable.setLockMode(LockMode.UPGRADE);
                return executable.list();
            }
        });

        if (objects.size() > 1) {
            throw new IncorrectResultSizeDataAccessException("More than one object found for id = " + id, 1, objects.size());
        }
        return objects.size() == 1 ? objects.get(0) : null;
    }

    @Deprecated
    @Transactional
    @Override
    public List<T> getWhere(final String whereClause, final Object[] parameters, final int[] sqlTypes) throws DataAccessException {
        // The caller's clause is joined to the query text and must use the alias do; parameters
        // are bound by position, and the sqlTypes argument is not passed on.
        return getHibernateTemplate().find(" from " + getDataObjectClass().getName() + " do where " + whereClause, parameters);
    }

    /**
     * Determines if the passed instance is new, as opposed to being an
     * existing object that has just been changed.
     * 
     * @return <code>true</code> if object is newly created,
     * <code>false</code> otherwise.
     */
    protected boolean isNew(T object) {
        // For an auditable object, a null updateTime means it is new, so an object with id 5 but
        // no updateTime still counts as new; other objects are new only when their id is 0.
        boolean isNew = false;
        if (object instanceof AuditableDataObject) {
            isNew = (((AuditableDataObject) object).getUpdateTime() == null);
        } else {
            isNew = object.getId() == 0;
        }
        return isNew;
    }

    /**
     * Override this method to cause the save method to use merge instead of saveOrUpdate
     * for objects that already have an id.
     * 
     * @return false by default
     */
    protected boolean mergeOnUpdate() {
        return false;
    }

    @Transactional
    @Override
    public T save(T dataObject) throws DataAccessException {

        if (log.isTraceEnabled()) {
            log.trace("Saving object of type: " + dataObject.getClass() + " with id: " + dataObject.getId());
        }

        // Only an object with a positive id, in a subclass that opts in, is merged; an object with
        // id 0 always goes through saveOrUpdate.
        if (dataObject.getId() > 0 && mergeOnUpdate()) {
            // allow for merges if a subclass overrides
            getHibernateTemplate().merge(dataObject);
        } else {
            getHibernateTemplate().saveOrUpdate(dataObject);
        }

        if (log.isTraceEnabled()) {
            log.trace("Saved " + dataObject);
        }

        // The event is published on every save, before any flush done by the next step.
        EventBus.publish(new ObjectSaveEvent(this, dataObject));
        flushAndClearIfNecessary();
        return dataObject;

    }

    @Override
    public int countAll(boolean checkDirtyDeleted) throws DataAccessException {
        // This leaves special objects included and applies no match filter.
        return countAll(checkDirtyDeleted, false);
    }

    @Override
    public int countAll(boolean checkDirtyDeleted, boolean excludeSpecialObjects) throws DataAccessException {
        return countAll(checkDirtyDeleted, excludeSpecialObjects, null);
    }

    @Override
    public int countAll(boolean checkDirtyDeleted, String match) throws DataAccessException {
        // This applies the match filter but keeps special objects in the count.
        return countAll(checkDirtyDeleted, false, match);
    }

    /**
     * countAll reads the first result of this projection as a Number, so an override must still
     * return one numeric row.
     */
    protected Projection getCountProjection() {
        return Projections.rowCount();
    }

    @Override
    @Transactional
    public int countAll(boolean checkDirtyDeleted, boolean excludeSpecialObjects, final String match) throws DataAccessException {
        // Soft-deleted rows are always excluded from counts; only the dirty-deleted check is up to
        // the caller.
        final DetachedCriteria criteria = createBasicCriteria(true, checkDirtyDeleted);
        if (excludeSpecialObjects) {
            // A null criterion means the subclass defines no special objects, so there is nothing
            // to exclude.
            Criterion temp = createSpecialObjectsCriterion();
            if (temp != null) {
                criteria.add(Restrictions.not(temp));
            }
        }
        criteria.setProjection(getCountProjection());

        List<?> results = getHibernateTemplate().execute(new HibernateCallback<List<?>>() {
            @Override
            @SuppressWarnings("unchecked")
            public List<?> doInHibernate(Session session) throws HibernateException, SQLException {
                // The match filter is applied to the executable criteria inside the session, after
                // the count projection has been set.
                Criteria matchCriteria = createMatchCriteria(match, criteria.getExecutableCriteria(session), null);
                return matchCriteria.list();
            }
        });
        // A row-count projection yields one row, so the first element holds the total.
        return ((Number) results.get(0)).intValue();
    }

    @Override
    @Transactional
    public List<T> getSpecialObjects() {

        Criterion temp = createSpecialObjectsCriterion();
        // A subclass that defines no special objects gets an empty, modifiable list instead of a
        // query.
        if (temp == null) {
            return new ArrayList<>();
        }

        // Both deletion filters are off, so special objects are returned even when they are
        // deleted.
        DetachedCriteria criteria = createBasicCriteria(false, false);
        criteria.add(temp);
        return getHibernateTemplate().findByCriteria(criteria);
    }

    protected abstract String getQuickSearchColumnName();

    @Transactional
    @Override
    public List<T> quickSearch(final String pattern, final int maxCount) throws DataAccessException {
        return (List<T>) getHibernateTemplate().executeFind(new HibernateCallback<Object>() {
            @Override
            @SuppressWarnings("unchecked")
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                // The subclass column name goes straight into the HQL, and lowering both sides
                // makes the like comparison ignore case.
                String query = "from " + getDataObjectClass().getName() + " as daoObj where lower(daoObj."
                        + getQuickSearchColumnName() + ") like :match";
                if (SoftDeletableDataObject.class.isAssignableFrom(getDataObjectClass())) {
                    query += " and daoObj.deleteTime is null";
                }
                if (Dirty.class.isAssignableFrom(getDataObjectClass())) {
                    // Rows whose dirtyStatusId is 3 are left out, while a null status counts as a
                    // match.
                    query += " and (daoObj.dirtyStatusId is null or daoObj.dirtyStatusId != 3)";
                }
                query += " order by daoObj." + getQuickSearchColumnName();
                Query q = session.createQuery(query);
                // The pattern Ab becomes %ab%, a contains match, and a null pattern becomes %,
                // which matches every non-null value.
                q.setString("match", (pattern == null ? "" : "%" + pattern.toLowerCase()) + "%");
                // maxCount caps the number of rows after they are sorted by the search column.
                q.setMaxResults(maxCount);
                return q.list();
            }
        });
    }
}
