/*
 * Hibernate DAO for storable jobs, mapped to DefaultStorableJob, that adds a lookup by name.
 * getDataObjectClass also names the entity in that lookup's query, and getQuickSearchColumnName
 * supplies the name column for the quick search.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.identity.common.data.DefaultStorableJob;
import com.bellator.identity.common.data.StorableJob;
import com.bellator.identity.imanager.backend.dao.data.StorableJobDao;

import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.transaction.annotation.Transactional;

public class HibernateStorableJobDaoImpl extends AbstractHibernateDataObjectDaoImpl<StorableJob>
        implements StorableJobDao {

    @Override
    @Transactional
    public StorableJob getByName(String jobName) throws DataAccessException {
        // The query keeps only rows whose delete_time is null, so soft-deleted jobs with the same
        // name are ignored. The name is bound as a positional parameter rather than concatenated.
        List<StorableJob> jobs = getHibernateTemplate().find(
                " from " + getDataObjectClass().getName()
                        + " where name = ? and delete_time is null",
                new Object[] { jobName });
        // More than one live job with this name throws instead of picking one. Zero matches
        // returns null, and exactly one returns that job.
        if (jobs.size() > 1) {
            throw new IncorrectResultSizeDataAccessException(1, jobs.size());
        }
        return jobs.size() > 0 ? jobs.get(0) : null;
    }

    @Override
    protected String getQuickSearchColumnName() {
        return "name";
    }

    @Override
    protected Class getDataObjectClass() {
        return DefaultStorableJob.class;
    }

}
