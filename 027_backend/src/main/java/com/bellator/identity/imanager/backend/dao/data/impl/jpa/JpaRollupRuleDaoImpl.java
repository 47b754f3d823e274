/*
 * Reads rollup rules through JPA and returns them converted to the native RollupRule type.
 * getRules is getRulesForTableName with no table filter, and both build one JPQL query from the
 * base select-all text. An optional equality filter on tableName and an optional applyTo IN filter
 * over the criteria collection are appended to that query. Saving uses createJpaObject, which
 * copies bean properties, and lookup by id always throws.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.jpa;

import com.bellator.identity.imanager.backend.dao.data.RollupRule;
import com.bellator.identity.imanager.backend.dao.data.RollupRuleDao;
import com.bellator.identity.imanager.backend.dao.data.RollupRuleDataCriteria;
import com.bellator.identity.imanager.backend.dao.data.impl.jpa.objects.JpaRollupRule;

import java.util.Collection;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.springframework.beans.BeanUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.jpa.JpaCallback;

public class JpaRollupRuleDaoImpl extends AbstractMutableJpaDaoImpl<RollupRule, JpaRollupRule>
    implements RollupRuleDao
{

    @Override
    public Collection<RollupRule> getRules(Collection<RollupRuleDataCriteria> criteria)
        throws DataAccessException
    {
        // A null table name means the query gets no tableName clause, so rules for every table are
        // returned.
        return getRulesForTableName(null, criteria);
    }

    @Override
    public Collection<RollupRule> getRulesForTableName(
        final String tableName, final Collection<RollupRuleDataCriteria> criteria
    ) throws DataAccessException
    {
        return toNativeList(
            (Collection<JpaRollupRule>)getJpaTemplate().execute(new JpaCallback<Collection<JpaRollupRule>>()
            {
                @Override
                public Collection<JpaRollupRule> doInJpa(EntityManager entityManager) throws PersistenceException
                {
                    // The clauses are chained by hand. With tableName "t" and two criteria the
                    // query ends "where jpaObj.tableName = :tableName and jpaObj.applyTo in
                    // (:applyTo)". With no table name and no criteria it is the plain select-all.
                    String queryText = getSelectAllQuery()+(tableName!=null?" where jpaObj.tableName = :tableName":"");
                    // A null or empty criteria collection drops the applyTo filter entirely
                    // instead of matching nothing.
                    if (criteria!=null && criteria.size()>0)
                        queryText += (tableName!=null?" and ":" where ")+
                            "jpaObj.applyTo in (:applyTo)";
                    Query query = entityManager.createQuery(queryText);
                    // Each binding is guarded by the same condition that added its clause. Binding
                    // a parameter the query text lacks makes JPA reject the call.
                    if (tableName!=null)
                        query.setParameter("tableName",tableName);
                    if (criteria!=null && criteria.size()>0)
                        query.setParameter("applyTo",criteria);
                    return query.getResultList();
                }
            })
        );
    }

    @Override
    protected JpaRollupRule createJpaObject(RollupRule nativeObject)
    {
        JpaRollupRule newRule = new JpaRollupRule();
        // BeanUtils copies every readable source property onto the same-named writable property of
        // the new entity.
        BeanUtils.copyProperties(nativeObject,newRule);
        return newRule;
    }

    @Override
    protected Class getJpaObjectType()
    {
        return JpaRollupRule.class;
    }

    @Override
    public RollupRule getById(int id) throws DataAccessException
    {
        // Always throws, so callers must find rules through the query methods.
        throw new UnsupportedOperationException("ID lookup not supported");
    }
}
