/*
 * Gives JPA access to VDI rating profiles for the VMS persistence unit, with name-based searching
 * supplied to the searchable base class. The base class takes a match query and a matching count
 * query, both built here from the same name filter. getByName requires the name to be unique. save
 * stamps a creation time on new objects before delegating to the base save.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.jpa;

import com.bellator.identity.common.data.stats.vdirating.VdiRatingProfile;
import com.bellator.identity.imanager.backend.dao.data.VdiRatingProfileDao;
import com.bellator.identity.imanager.backend.dao.data.impl.jpa.objects.JpaVdiRatingProfile;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.springframework.dao.DataAccessException;
import org.springframework.orm.jpa.JpaCallback;

@PersistenceContext(unitName = "VMS")
public class JpaVdiRatingProfileDaoImpl extends AbstractSearchableMutableJpaDaoImpl<VdiRatingProfile,JpaVdiRatingProfile>
    implements VdiRatingProfileDao
{

    @Override
    protected Query createMatchQuery(EntityManager entityManager, String matchString, String orderBy)
    {
        // The orderBy text is appended verbatim right after the filter, so callers must pass it
        // with its own leading space, or pass an empty string.
        Query query = entityManager.createQuery(getSelectAllQuery()+" where jpaObj.name ilike %:name%" + orderBy);
        query.setParameter("name",matchString);
        return query;
    }

    @Override
    protected Query createCountMatchQuery(EntityManager entityManager, String matchString)
    {
        // Uses the same name filter as the match query but no ordering, so the count agrees with
        // the number of rows the match query returns.
        Query query = entityManager.createQuery(getSelectCountQuery()+" where jpaObj.name ilike %:name%");
        query.setParameter("name",matchString);
        return query;
    }

    @Override
    public VdiRatingProfile getByName(final String name) throws DataAccessException
    {
        return toNativeObject(
            (JpaVdiRatingProfile) getJpaTemplate().execute(new JpaCallback()
            {
                @Override
                public Object doInJpa(EntityManager entityManager) throws PersistenceException
                {
                    Query query = entityManager.createQuery(getSelectAllQuery() + " where jpaObj.name = :name");
                    query.setParameter("name", name);
                    List result = query.getResultList();
                    // Zero rows give null and one row gives that profile. Two or more rows throw
                    // instead of picking one.
                    if (result.size() > 1)
                        throw new NonUniqueResultException("More than one vdi profile found with name = " + name);
                    return result.size() > 0 ? result.get(0) : null;
                }
            })
        );
    }

    @Override
    protected JpaVdiRatingProfile createJpaObject(VdiRatingProfile nativeObject)
    {
        return new JpaVdiRatingProfile(nativeObject);
    }

    @Override
    protected Class getJpaObjectType()
    {
        return JpaVdiRatingProfile.class;
    }

    @Override
    public VdiRatingProfile save(VdiRatingProfile obj) throws DataAccessException
    {
        // A creation time already set is kept, so re-saving an existing profile does not reset it.
        // The caller's object is modified in place.
        if (obj.getCreationTime()==null)
            obj.setCreationTime(new Date());
        return super.save(obj,true);
    }
}
