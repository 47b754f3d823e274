/*
 * Hibernate DAO for trusted networks. Saving a new network also runs the named query
 * addDefaultLoggingPolicy for it and creates one protocol entry per protocol returned by
 * ProtocolDao. Deleting always cascades: the network's protocol entries and the policies,
 * snapshotted policies and gateways that reference it are removed before the network itself.
 * cleanupDirtyStatus resets or removes one network, but only once no policy with status 1, 2 or 3
 * points at it. Special objects are system-flagged networks that are not soft-deleted.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.DefaultEnforcedProtocol;
import com.bellator.identity.common.data.DefaultGateway;
import com.bellator.identity.common.data.DefaultPolicy;
import com.bellator.identity.common.data.DefaultSnapshotedPolicy;
import com.bellator.identity.common.data.DefaultTrustedNetwork;
import com.bellator.identity.common.data.EnforcedProtocol;
import com.bellator.identity.common.data.Policy;
import com.bellator.identity.common.data.Protocol;
import com.bellator.identity.common.data.TrustedNetwork;
import com.bellator.identity.imanager.backend.dao.data.ProtocolDao;
import com.bellator.identity.imanager.backend.dao.data.TrustedNetworkDao;
import com.bellator.identity.imanager.backend.dao.data.TrustedNetworkProtocolDao;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.transaction.annotation.Transactional;

public class HibernateTrustedNetworkDaoImpl extends AbstractDirtyDaoImpl<TrustedNetwork> implements
        TrustedNetworkDao {

    /**
     * Supplies the protocols that a newly created network gets entries for.
     */
    private ProtocolDao protocolDao;

    /**
     * Stores and removes per-network protocol entries. It is used by both save and the delete
     * cascade, so it must be injected before either is called.
     */
    private TrustedNetworkProtocolDao trustedNetworkProtocolDao;

    @Override
    protected String getQuickSearchColumnName() {
        return "name";
    }

    @Override
    protected Criterion createSpecialObjectsCriterion() {
        Conjunction criteria = Restrictions.conjunction();
        criteria.add(Restrictions.eq("systemObject", Boolean.TRUE));
        criteria.add(Restrictions.isNull("deleteTime"));
        return criteria;
    }

    @Override
    @Transactional
    public void cleanupDirtyStatus(final TrustedNetwork tn) throws DataAccessException {
        if (!isDoDirtyStatus()) {
            return;
        }
        final DetachedCriteria criteria = DetachedCriteria.forClass(DefaultPolicy.class);
        criteria.add(Restrictions.eq("trustedNetwork", tn));
        Disjunction temp = Restrictions.disjunction();
        temp.add(Restrictions.eq("dirtyStatusId", 1));
        temp.add(Restrictions.eq("dirtyStatusId", 2));
        temp.add(Restrictions.eq("dirtyStatusId", 3));
        criteria.add(temp);

        List<Policy> policies = getHibernateTemplate().findByCriteria(criteria);
        // A network still referenced by any policy with status 1, 2 or 3 is left untouched. Only
        // when the query finds no such policy does the network's own status decide the outcome.
        if (policies == null || policies.isEmpty()) {
            // Status 3 (logged as dirty deleted) leads to cascade removal, and any other status is
            // reset to 0 and saved. Example: a network at status 2 with no dirty policies becomes
            // 0.
            if (tn.getDirtyStatusId() != 3) {
                if (log.isDebugEnabled()) {
                    log.debug("Clearing dirty status for trusted network with id: " + tn.getId());
                }
                tn.setDirtyStatusId(0);
                super.save(tn);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Removing dirty deleted trusted network with id: " + tn.getId());
                }
                // The cast selects the String[] overload of the inherited deleteCascade. This
                // class's three-argument override never reads the element array.
                deleteCascade((String[]) null, tn);
            }
        }
    }

    @Override
    @Transactional
    public void delete(TrustedNetwork dataObject) throws DataAccessException {
        // Unlike time windows, networks get no soft delete here: delete goes straight to the
        // cascade whatever the dirty-tracking setting.
        deleteCascade((String[]) null, dataObject);
    }

    /**
     * Dependents are removed in a fixed order: protocol entries first, then policies, snapshotted
     * policies and gateways whose trustedNetwork is this one. Passing false for deleteDataObject
     * keeps the network row itself.
     */
    @Override
    protected void deleteCascade(String[] policyElements, TrustedNetwork dataObject,
            boolean deleteDataObject) throws DataAccessException {
        trustedNetworkProtocolDao.deleteByTrustedNetwork(dataObject);

        final DetachedCriteria policyCriteria = DetachedCriteria.forClass(DefaultPolicy.class);
        policyCriteria.add(Restrictions.eq("trustedNetwork", dataObject));
        // The entities are loaded and then passed to deleteAll, so each one is deleted through the
        // session instead of by a bulk statement. An empty result deletes nothing.
        List results = (List) getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                Criteria executable = policyCriteria.getExecutableCriteria(session);
                return executable.list();
            }
        });
        getHibernateTemplate().deleteAll(results);

        final DetachedCriteria snapshotCriteria = DetachedCriteria
                .forClass(DefaultSnapshotedPolicy.class);
        snapshotCriteria.add(Restrictions.eq("trustedNetwork", dataObject));
        results = (List) getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                Criteria executable = snapshotCriteria.getExecutableCriteria(session);
                return executable.list();
            }
        });
        getHibernateTemplate().deleteAll(results);

        final DetachedCriteria gatewayCriteria = DetachedCriteria.forClass(DefaultGateway.class);
        gatewayCriteria.add(Restrictions.eq("trustedNetwork", dataObject));
        results = (List) getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                Criteria executable = gatewayCriteria.getExecutableCriteria(session);
                return executable.list();
            }
        });
        getHibernateTemplate().deleteAll(results);
        if (deleteDataObject) {
            // The network is reloaded by id and that instance is passed to the inherited delete,
            // rather than the object given by the caller.
            super.delete(getById(dataObject.getId()));
        }
    }

    @Override
    @Transactional
    public TrustedNetwork save(TrustedNetwork dataObject) throws DataAccessException {
        // A null creation time marks a network that has not been stored yet. It is read before
        // super.save so the check reflects the object as passed in.
        boolean addedTrustedNetwork = dataObject.getCreationTime() == null;
        final TrustedNetwork tn = super.save(dataObject);

        if (addedTrustedNetwork) {
            // Flushing first writes the new network row, so the named query executed next can see
            // it.
            getHibernateTemplate().flush();
            getHibernateTemplate().execute(new HibernateCallback() {
                @Override
                public Object doInHibernate(org.hibernate.Session session)
                        throws org.hibernate.HibernateException, SQLException {
                    Query query = session.getNamedQuery("addDefaultLoggingPolicy");
                    query.setInteger("tnId", tn.getId());
                    // list() is called only to execute the query; its result is discarded.
                    query.list();
                    return null;
                }
            });

            // Every protocol from getAll gets an entry, not just the default-enabled ones.
            // Enabled-by-default decides whether the entry is allowed, and logging always starts
            // off. Example: three protocols with one enabled by default give three entries, one of
            // them allowed.
            List<Protocol> enabledByDefaultProtocols = protocolDao.getAll();
            for (Protocol p : enabledByDefaultProtocols) {
                EnforcedProtocol ep = new DefaultEnforcedProtocol(p);
                ep.setAllowed(p.isEnabledByDefault());
                ep.setLoggingOn(false);
                trustedNetworkProtocolDao.save(tn, ep);
            }
        }
        return tn;
    }

    @Override
    protected Class getDataObjectClass() {
        return DefaultTrustedNetwork.class;
    }

    @Override
    protected Criteria createMatchCriteriaImpl(String match, Criteria criteria,
            Collection<String> aliases) {
        // Only the name is matched, case-insensitively as a substring. An undefined match or a
        // null criteria returns the criteria unchanged.
        if (StringUtil.defined(match) && criteria != null) {
            Disjunction temp = Restrictions.disjunction();
            temp.add(Restrictions.ilike("name", "%" + match + "%"));
            criteria.add(temp);
        }
        return criteria;
    }

    public TrustedNetworkProtocolDao getTrustedNetworkProtocolDao() {
        return trustedNetworkProtocolDao;
    }

    public void setTrustedNetworkProtocolDao(
            TrustedNetworkProtocolDao trustedNetworkProtocolDao) {
        this.trustedNetworkProtocolDao = trustedNetworkProtocolDao;
    }

    public ProtocolDao getProtocolDao() {
        return protocolDao;
    }

    public void setProtocolDao(ProtocolDao protocolDao) {
        this.protocolDao = protocolDao;
    }

    @Override
    public TrustedNetwork getByName(String name) throws DataAccessException {
        // Unlike the HQL lookup for time windows, this one adds an exact name filter to
        // createBasicCriteria(true, false). More than one match throws, and none returns null.
        DetachedCriteria criteria = createBasicCriteria(true, false);
        criteria.add(Restrictions.eq("name", name));
        List<TrustedNetwork> tns = getHibernateTemplate().findByCriteria(criteria);
        if (tns.size() > 1) {
            throw new IncorrectResultSizeDataAccessException(1, tns.size());
        }
        return tns.size() > 0 ? tns.get(0) : null;
    }

}
