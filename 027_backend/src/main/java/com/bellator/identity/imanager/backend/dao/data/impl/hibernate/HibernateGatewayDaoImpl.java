/*
 * Gateway persistence on top of the node DAO, adding policy upkeep and a cached system gateway.
 * Saving a new gateway inserts a default policy at rule order 1 whose destination is the gateway;
 * when movePolicyRulesOnTNChange is set and an existing gateway's trusted network changes, that
 * policy is moved to the new network and the old network's rule order repaired. getSystemGateway
 * reads through a ConsoleBackedCache entry that save and delete drop when they touch the cached
 * gateway, with cache access synchronized on this DAO. promoteNode turns a stored node into a
 * gateway with a native insert, reloads it, saves it and adds its default policy.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.Application;
import com.bellator.identity.common.data.ApplicationAttribute;
import com.bellator.identity.common.data.DefaultGateway;
import com.bellator.identity.common.data.Gateway;
import com.bellator.identity.common.data.Network;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.Policy;
import com.bellator.identity.common.data.PolicyNodeType;
import com.bellator.identity.common.data.PortRange;
import com.bellator.identity.common.data.TrustedNetwork;
import com.bellator.identity.common.data.User;
import com.bellator.identity.imanager.backend.dao.data.ApplicationDao;
import com.bellator.identity.imanager.backend.dao.data.GatewayDao;
import com.bellator.identity.imanager.backend.dao.data.NetworkDao;
import com.bellator.identity.imanager.backend.dao.data.TrustedNetworkDao;
import com.bellator.identity.imanager.backend.dao.data.UserDao;
import com.bellator.identity.imanager.backend.util.ConsoleBackedCache;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;

public class HibernateGatewayDaoImpl<T extends Gateway> extends HibernateNodeDaoImpl<T> implements GatewayDao<T> {

    /**
     * Cache key holding the single system gateway; read and written only inside synchronized
     * (this).
     */
    private static final String SYSTEM_GATEWAY_CACHE_KEY = "SYSTEM_GATEWAY";
    private ApplicationDao applicationDao;
    private NetworkDao networkDao;
    private UserDao userDao;
    private TrustedNetworkDao trustedNetworkDao;
    /**
     * When true, save compares the stored trusted network with the new one and moves the default
     * policy on a change.
     */
    private boolean movePolicyRulesOnTNChange;
    private PlatformTransactionManager transactionManager;
    private ConsoleBackedCache consoleBackedCache;

    public ConsoleBackedCache getConsoleBackedCache() {
        return consoleBackedCache;
    }

    public void setConsoleBackedCache(ConsoleBackedCache consoleBackendCache) {
        this.consoleBackedCache = consoleBackendCache;
    }

    @Override
    protected boolean doConsierSubclassesSpecial() {
        return false;
    }

    public PlatformTransactionManager getTransactionManager() {
        return transactionManager;
    }

    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    public boolean isMovePolicyRulesOnTNChange() {
        return movePolicyRulesOnTNChange;
    }

    public void setMovePolicyRulesOnTNChange(boolean movePolicyRulesOnTNChange) {
        this.movePolicyRulesOnTNChange = movePolicyRulesOnTNChange;
    }

    @Override
    protected Class getDataObjectClass() {
        return DefaultGateway.class;
    }

    @Override
    protected Disjunction createMatchDisjunction(String match) {
        Disjunction matchDisjunction = super.createMatchDisjunction(match);
        matchDisjunction.add(Restrictions.ilike("trustedNetwork.name", "%" + match + "%"));

        return matchDisjunction;
    }

	@Override
	protected Criteria createMatchCriteriaImpl(String match, Criteria criteria, Collection<String> aliases) {
		// The alias is added only for a defined match and a non-null criteria, and only once per
		// alias set; the node-level match is then built by the superclass.
		if (StringUtil.defined(match)) {
			if (criteria != null) {
				if (aliases == null || !aliases.contains("trustedNetwork")) {
					criteria.createAlias("trustedNetwork", "trustedNetwork");
					if (null != aliases) {
						aliases.add("trustedNetwork");
					}
				}
			}
		}

		return super.createMatchCriteriaImpl(match, criteria, aliases);
	}

    /**
     * Reads the stored gateway in a separate session, so the result is its trusted network id
     * before the pending save, not the one on the modified instance. The session is closed in
     * finally whether or not the read fails.
     */
    private int getPreviousTrustedNetworkId(Gateway gw) {
        int prevTnId = 0;

        Session session = null;
        try {
            session = getSessionFactory().openSession();
            prevTnId = ((Gateway) session.get(getDataObjectClass(), gw.getId())).getTrustedNetwork().getId();
        } finally {
            if (session != null) {
                session.close();
            }
        }

        return prevTnId;
    }

    @Override
    @Transactional(readOnly = false)
    public T save(T dataObject) throws DataAccessException {
        // An id of 0 marks a gateway not yet persisted.
        boolean addedGateway = dataObject.getId() == 0;

        int prevTnId = 0;
        if (isMovePolicyRulesOnTNChange()) {
			// Must run before super.save, since the stored trusted network is read from the
			// database. A new gateway has no stored row, so its current network is used.
			prevTnId = addedGateway ? dataObject.getTrustedNetwork().getId() : getPreviousTrustedNetworkId(dataObject);
        }

        T gateway = (T) super.save(dataObject);

        // New gateways get the default policy; existing ones have it moved only when the option is
        // on and the trusted network id differs from the stored one.
        if (addedGateway) {
            addDefaultGatewayPolicy(gateway);
        } else if (isMovePolicyRulesOnTNChange()){
            if (prevTnId != dataObject.getTrustedNetwork().getId()) {
                moveDefaultGatewayPolicy(dataObject, prevTnId);
            }
        }

        removeCachedSystemGatewayIfNecessary(gateway);

        return gateway;
    }

    @Override
    @Transactional(readOnly = false)
    public void delete(T dataObject) throws DataAccessException {
        super.delete(dataObject);
        removeCachedSystemGatewayIfNecessary(dataObject);
    }

    private void removeCachedSystemGatewayIfNecessary(Gateway gateway) {
        synchronized (this) {
            // Entries are matched by id, since the cache holds its own DefaultGateway rather than
            // the instance passed in.
            Gateway cachedSystemGateway = (Gateway) getConsoleBackedCache().get(SYSTEM_GATEWAY_CACHE_KEY);

            // Drop the cached system gateway when it is saved or deleted
            if (cachedSystemGateway != null) {
				if (cachedSystemGateway.getId() == gateway.getId()) {
					getConsoleBackedCache().remove(SYSTEM_GATEWAY_CACHE_KEY);
				}
            }
        }
    }

    private void moveDefaultGatewayPolicy(final Gateway gw, final int prevTnId) {
        if (log.isDebugEnabled()) {
            log.debug("Gateway " + gw.getName() + " has changed trusted networks.  Moving default policy if exists");
        }
        TrustedNetwork oldTn = getTrustedNetworkDao().getById(prevTnId);

        boolean policiesMoved = false;
        final Application[] gwPolicyApps = getDefaultGatewayPolicyApplications();

        // The versioned HQL update re-homes the gateway's default policy: rows in the old trusted
        // network whose destination is this gateway and whose application is the second default
        // application. The rule order becomes the new network's max plus one, e.g. a max of 7
        // places it at 8.
        Number updateCount = ((Number) getHibernateTemplate().execute(new HibernateCallback() {

            @Override
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                Query query = session.createQuery("update versioned DefaultPolicy set trustedNetwork.id = ?, ruleOrder = ? where trustedNetwork.id = ? and destination.id = ? and application.id = ?");
                query.setInteger(0, gw.getTrustedNetwork().getId());
                query.setInteger(1, getPolicyDao().getMaxRuleOrder(gw.getTrustedNetwork(), 0) + 1);
                query.setInteger(2, prevTnId);
                query.setInteger(3, gw.getId());
                query.setInteger(4, gwPolicyApps[1].getId());

                return query.executeUpdate();
            }
        }));

        policiesMoved = (updateCount != null) && (updateCount.intValue() > 0);

        // The old network is saved with dirty status 2 only when some row moved, and fixRuleOrder
        // then closes the gap left in its rule order.
        if (policiesMoved) {
            oldTn.setDirtyStatusId(2);
            getTrustedNetworkDao().save(oldTn);

            // fix rule order if necessary
            getPolicyDao().fixRuleOrder(oldTn, 0);
        }
    }

    private Application[] getDefaultGatewayPolicyApplications() {
        Application allTcp = null;
        Application identityWebServices = null;
        ApplicationAttribute appAttr = null;
        // Scans every application once, stopping when both are found. Index 0 is protocol id 6
        // with port range 0-65535; index 1 is protocol id 6 with port range 443-443 and a name
        // containing "http" in any case. Either slot stays null when nothing matches.
        for (Application app : applicationDao.getAll()) {
            appAttr = app.getAttribute();
            if (app != null && appAttr instanceof PortRange) {
                if (app.getProtocol().getId() == 6 && ((PortRange) app.getAttribute()).getMin() == 0 && ((PortRange) app.getAttribute()).getMax() == 65535) {
                    allTcp = app;
                } else if (app.getProtocol().getId() == 6 && ((PortRange) app.getAttribute()).getMin() == 443 && ((PortRange) app.getAttribute()).getMax() == 443 && app.getName().toLowerCase().contains("http")) {
                    identityWebServices = app;
                }
            }
            if (allTcp != null && identityWebServices != null) {
                break;
            }
        }

        return new Application[] {allTcp, identityWebServices};
    }

    private void addDefaultGatewayPolicy(final Gateway gateway) {
        final Application[] gwPolicyApps = getDefaultGatewayPolicyApplications();

        Network allSubnet = null;
        // The special objects named "Any" supply the source network and the user; if several share
        // that name the last one wins.
        for (Network network : networkDao.getSpecialObjects()) {
            if (network != null && network.getName().equals("Any")) {
                allSubnet = network;
            }
        }

        User allUser = null;
        for (User user : userDao.getSpecialObjects()) {
            if (user != null && user.getName().equals("Any")) {
                allUser = user;
            }
        }

        Policy policy = getDataObjectFactory().createPolicy();
        policy.setSourceApplication(gwPolicyApps[0]);
        policy.setSource(allSubnet);
        policy.setApplication(gwPolicyApps[1]);
        policy.setDestination(gateway);
        policy.setUser(allUser);
        policy.setTrustedNetwork(gateway.getTrustedNetwork());
        policy.setAction(0);
        policy.setDirection(0);
        policy.setLogging(2);
        policy.setIdentified(2);

        // Placed at rule order 1 in the gateway's trusted network.
        getPolicyDao().insertAtRuleOrder(policy, 1);
    }

    @Override
    @Transactional
    public List<T> getByTrustedNetwork(TrustedNetwork tn) throws DataAccessException {
        DetachedCriteria criteria = createBasicCriteria(true, true);
        criteria.add(Restrictions.eq("trustedNetwork", tn));

        return (List<T>) getHibernateTemplate().findByCriteria(criteria);
    }

    @Override
    @Transactional
    public List<T> getByTrustedNetworkForUpdate(final TrustedNetwork tn) throws DataAccessException {
        final DetachedCriteria criteria = createBasicCriteria(true, true);
        criteria.add(Restrictions.eq("trustedNetwork", tn));

        return (List<T>) getHibernateTemplate().execute(new HibernateCallback(){

            @Override
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                Criteria executable = criteria.getExecutableCriteria(session);
                // LockMode.UPGRADE locks the selected rows until the surrounding transaction ends,
                // so callers must already be in one.
                executable.setLockMode(LockMode.UPGRADE);
                return executable.list();
            }
        });
    }

    @Override
    public Gateway getSystemGateway() throws DataAccessException {
        Gateway systemGateway = null;

        synchronized (this) {
            // Only the cache access is synchronized; on a miss the database query runs outside the
            // lock.
            systemGateway = (Gateway) getConsoleBackedCache().get(SYSTEM_GATEWAY_CACHE_KEY);
        }

        if (systemGateway == null) {
            DetachedCriteria criteria = createBasicCriteria(true, true);
            criteria.add(Restrictions.eq("systemObject", true));
            List gateways = getHibernateTemplate().findByCriteria(criteria);

            // Zero or several rows with systemObject set return null and cache nothing. On a hit
            // the cache gets a new DefaultGateway built from the result, while the loaded instance
            // is returned.
            systemGateway = gateways.size() == 1 ? (Gateway) gateways.get(0) : null;
            if (systemGateway != null) {
                synchronized (this) {
                    getConsoleBackedCache().put(SYSTEM_GATEWAY_CACHE_KEY, new DefaultGateway(systemGateway));
                }
            }
        }

        return systemGateway;
    }

    public ApplicationDao getApplicationDao() {
        return applicationDao;
    }

    public void setApplicationDao(ApplicationDao applicationDao) {
        this.applicationDao = applicationDao;
    }

    public NetworkDao getNetworkDao() {
        return networkDao;
    }

    public void setNetworkDao(NetworkDao networkDao) {
        this.networkDao = networkDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

    @Override
    public int getCountForTrustedNetwork(TrustedNetwork tn) throws DataAccessException {
        DetachedCriteria criteria = createBasicCriteria(true, true);
        criteria.add(Restrictions.eq("trustedNetwork", tn));
        criteria.setProjection(Projections.rowCount());
        // The rowCount projection yields one Number row.
        return ((Number)getHibernateTemplate().findByCriteria(criteria).get(0)).intValue();
    }

    public TrustedNetworkDao getTrustedNetworkDao() {
        return trustedNetworkDao;
    }

    public void setTrustedNetworkDao(TrustedNetworkDao trustedNetworkDao) {
        this.trustedNetworkDao = trustedNetworkDao;
    }

    @Transactional(readOnly = false)
    @Override
    public Gateway promoteNode(final Node node, final TrustedNetwork tn) throws DataAccessException {

        // Evicting the node keeps the session's cached Node from masking the gateway row about to
        // be added when getById reloads it.
        getHibernateTemplate().evict(node);

        getHibernateTemplate().execute(new HibernateCallback() {

            @Override
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                // Adds the gatekeeperbase row for the node's id and trusted network, after which
                // getById can load it as a Gateway.
                Query gkInsert = session.createSQLQuery("insert into tnt_config.gatekeeperbase (nodeid, trustednetworkid) values (?, ?)").setInteger(0, node.getId()).setInteger(1, tn.getId());
                gkInsert.executeUpdate();
                return null;
            }
        });

        Gateway gw = (Gateway)getById(node.getId());
        gw.setType(PolicyNodeType.GATEWAY);

        // This id is non-zero, so save treats it as an existing gateway and adds no policy; the
        // default policy is therefore added explicitly afterwards.
        save((T)gw);

        addDefaultGatewayPolicy(gw);
        return gw;
    }
}
