/*
 * Looks up system properties, which are keyed by a group and a name, through JPA and returns them
 * as native SystemProperty objects. Each method runs a JPQL query that starts from the base
 * select-all text and adds equality filters. getProperty returns a single property or null, and
 * getProperties returns every property in a group. New entities are built by copying bean
 * properties from the native object.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.jpa;

import com.bellator.identity.common.data.SystemProperty;
import com.bellator.identity.imanager.backend.dao.data.SystemPropertyDao;
import com.bellator.identity.imanager.backend.dao.data.impl.jpa.objects.JpaObject;
import com.bellator.identity.imanager.backend.dao.data.impl.jpa.objects.JpaSystemProperty;

import java.util.Collection;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.springframework.beans.BeanUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.jpa.JpaCallback;

public class JpaSystemPropertyDaoImpl extends AbstractMutableJpaDaoImpl<SystemProperty,JpaSystemProperty>
    implements SystemPropertyDao
{

    @Override
    public SystemProperty getProperty(final String group, final String name) throws DataAccessException
    {
        Collection<JpaSystemProperty> props = (Collection<JpaSystemProperty>) getJpaTemplate().execute(
            new JpaCallback<Collection<JpaSystemProperty>>()
            {
                @Override
                public Collection<JpaSystemProperty> doInJpa(EntityManager entityManager) throws PersistenceException
                {
                    // Both group and name must match exactly. A null argument is bound as-is, and
                    // JPQL equality against null matches no rows.
                    String queryText = getSelectAllQuery()+" where jpaObj.group = :group and " +
                        "jpaObj.name = :name";
                    Query query = entityManager.createQuery(queryText);
                    query.setParameter("group",group);
                    query.setParameter("name",name);
                    return query.getResultList();
                }
            }
        );
        // Returns null when nothing matches. When several rows match, the first in result order
        // wins, and the query sets no ORDER BY.
        return props.size()>0? toNativeObject(props.iterator().next()) : null;
    }

    @Override
    public Collection<SystemProperty> getProperties(final String group) throws DataAccessException
    {
        return toNativeList(
            (Collection<JpaSystemProperty>)getJpaTemplate().execute(new JpaCallback<Collection<JpaSystemProperty>>()
            {
                @Override
                public Collection<JpaSystemProperty> doInJpa(EntityManager entityManager) throws PersistenceException
                {
                    // Only the group is filtered, so an empty group yields an empty collection
                    // rather than null.
                    String queryText = getSelectAllQuery()+" where jpaObj.group = :group";
                    Query query = entityManager.createQuery(queryText);
                    query.setParameter("group",group);
                    return query.getResultList();
                }
            })
        );
    }

    @Override
    protected JpaSystemProperty createJpaObject(SystemProperty nativeObject)
    {
        JpaSystemProperty newProp = new JpaSystemProperty();
        // Only properties whose names match on both types are copied. Anything the entity has
        // beyond the native object keeps its default.
        BeanUtils.copyProperties(nativeObject,newProp);
        return newProp;
    }

    @Override
    protected Class getJpaObjectType()
    {
        return JpaSystemProperty.class;
    }
}
