/*
 * Hibernate DAO for hosted applications, each linking a policy node to an application. Every
 * lookup builds on createBasicCriteria(true, false) and filters by node, by application or by
 * both, either as objects or by id. save requires both links and rejects protocol id 1. It also
 * refuses a second hosted application on the same node that has an equal port range under the same
 * protocol.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.identity.common.data.Application;
import com.bellator.identity.common.data.DefaultHostedApplication;
import com.bellator.identity.common.data.Group;
import com.bellator.identity.common.data.HostedApplication;
import com.bellator.identity.common.data.PolicyNode;
import com.bellator.identity.common.data.PortRange;
import com.bellator.identity.imanager.backend.dao.data.HostedApplicationDao;

import java.util.Iterator;
import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.transaction.annotation.Transactional;

public class HibernateHostedApplicationDaoImpl extends AbstractHibernateDataObjectDaoImpl<HostedApplication> implements HostedApplicationDao {

    @Override
    protected Class getDataObjectClass() {
        return DefaultHostedApplication.class;
    }

    public List<Group> getByIds(int[] ids, boolean checkDeleted) throws DataAccessException {

        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Quick search on this type uses the name column.
     */
    @Override
    protected String getQuickSearchColumnName() {
        return "name";
    }

    @Transactional
    public List<HostedApplication> getByApplication(Application application) throws DataAccessException {

        DetachedCriteria criteria = this.createBasicCriteria(true, false);
        criteria.add(Restrictions.eq("application", application));

        return getHibernateTemplate().findByCriteria(criteria);
    }

    @Transactional
    public List<HostedApplication> getByNode(PolicyNode node) throws DataAccessException {

        DetachedCriteria criteria = this.createBasicCriteria(true, false);
        criteria.add(Restrictions.eq("node", node));

        return getHibernateTemplate().findByCriteria(criteria);
    }

    @Transactional
    public List<HostedApplication> getByNodeAndApplication(PolicyNode node, Application application) throws DataAccessException {

        DetachedCriteria criteria = this.createBasicCriteria(true, false);
        criteria.add(Restrictions.eq("node", node));
        criteria.add(Restrictions.eq("application", application));

        return getHibernateTemplate().findByCriteria(criteria);
    }

    /**
     * Filters on node.id and application.id, so callers need only the two ids rather than loaded
     * objects.
     */
    @Transactional
    public List<HostedApplication> getByNodeAndApplication(int nodeId, int applicationId) throws DataAccessException {

        DetachedCriteria criteria = this.createBasicCriteria(true, false);
        criteria.add(Restrictions.eq("node.id", nodeId));
        criteria.add(Restrictions.eq("application.id", applicationId));

        return getHibernateTemplate().findByCriteria(criteria);
    }

    @Transactional
    public HostedApplication save(HostedApplication dataObject) throws DataAccessException {

        // Both links are checked first; a hosted application missing its application or node is
        // refused with UnsupportedOperationException before any query runs.
        if (dataObject.getApplication() != null && dataObject.getNode() != null) {
            // Protocol id 1 is ICMP
            if (dataObject.getApplication().getProtocol().getId() == 1) {
                throw new UnsupportedOperationException("Cannot save ICMP hosted application");
            }

            // Check for an identical port range on the same asset
            PortRange portRange = (PortRange) (Object) dataObject.getApplication().getAttribute();
            // Every hosted application already on the node is loaded and compared. Only entries
            // with the same protocol id count, and a clash is decided by PortRange.equals. For
            // example, two applications on protocol 6 with equal ranges on one node are refused,
            // while the same range under another protocol is allowed.
            List<HostedApplication> test = getByNode(dataObject.getNode());
            Iterator<HostedApplication> i = test.iterator();
            while (i.hasNext()) {
                HostedApplication temp = i.next();
                if (temp.getApplication() != null && temp.getApplication().getProtocol().getId()
                        == dataObject.getApplication().getProtocol().getId()) {
                    // Both sides are cast to PortRange, so an application's attribute must be a
                    // PortRange or the cast throws.
                    PortRange tempRange = (PortRange) (Object) temp.getApplication().getAttribute();
                    if (portRange.equals(tempRange)) {
                        throw new DataIntegrityViolationException("Cannot add hosted application with same port range for a given asset");
                    }
                }
            }

            // Reached only when no conflicting range was found on the node.
            return super.save(dataObject);
        } else {
            throw new UnsupportedOperationException("Cannot save invalid hosted application");
        }
    }
}
