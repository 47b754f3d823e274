/*
 * Finds protocol records through Hibernate criteria: by id and layer, by layer alone, or by the
 * default-enabled flag. It also supports quick search on the name column.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.DefaultProtocol;
import com.bellator.identity.common.data.Protocol;
import com.bellator.identity.imanager.backend.dao.data.ProtocolDao;

import java.util.Collection;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.springframework.dao.DataAccessException;
import org.springframework.transaction.annotation.Transactional;

public class HibernateProtocolDaoImpl extends AbstractHibernateDataObjectDaoImpl<Protocol> implements ProtocolDao {
    @Override
    protected Class getDataObjectClass() {
        return DefaultProtocol.class;
    }

    /**
     * Adds a case-insensitive substring match on name, so "tc" matches "TCP". An undefined match
     * or a null criteria leaves the criteria unchanged.
     */
    @Override
    protected Criteria createMatchCriteriaImpl(String match, Criteria criteria, Collection<String> aliases) {
        if (StringUtil.defined(match) && criteria != null) {
            Disjunction temp = Restrictions.disjunction();
            temp.add(Restrictions.ilike("name", "%" + match + "%"));
            criteria.add(temp);
        }
        return criteria;
    }

    @Override
    protected String getQuickSearchColumnName() {
        return "name";
    }

    /**
     * Both id and layer must match, so an id that exists on a different layer yields null.
     * Otherwise the first row found is returned.
     */
    @Override
    @Transactional
    public Protocol getByIdAndLayer(int id, int layer) throws DataAccessException {
        DetachedCriteria criteria = createBasicCriteria(true, false);
        criteria.add(Restrictions.idEq(id));
        criteria.add(Restrictions.eq("layer", layer));
        List<Protocol> protocolList = getHibernateTemplate().findByCriteria(criteria);
        return protocolList.size() > 0 ? protocolList.get(0) : null;
    }

    /**
     * Returns every protocol on the given layer, or an empty list when there is none.
     */
    @Override
    @Transactional
    public List<Protocol> getByLayer(int layer) throws DataAccessException {
        DetachedCriteria criteria = createBasicCriteria(true, false);
        criteria.add(Restrictions.eq("layer", layer));
        return getHibernateTemplate().findByCriteria(criteria);
    }

    /**
     * Returns every protocol whose enabledByDefault flag is true.
     */
    @Override
    @Transactional
    public List<Protocol> getDefaultEnabled() throws DataAccessException {
        DetachedCriteria criteria = createBasicCriteria(true, false);
        criteria.add(Restrictions.eq("enabledByDefault", true));
        return getHibernateTemplate().findByCriteria(criteria);
    }
}
