/*
 * Persists and queries alert records through Hibernate on top of the generic data object DAO base.
 * Saving first checks that the alert's category matches its type's category. It then stores the
 * alert through the base class and, when the portal returned by the portal DAO has SNMP traps
 * enabled, sends one trap describing the saved alert through the SNMP trap DAO. The count and
 * paged get queries share the same optional date range, category and type filters, and both add
 * the free-text filter last through createMatchCriteria, which here searches only the message
 * text. The portal DAO must be set before save is called, while a missing trap DAO only produces
 * an error log.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.bellator.common.util.ObjectUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.backend.dao.SnmpTrapDao;
import com.bellator.identity.common.data.Alert;
import com.bellator.identity.common.data.AlertCategory;
import com.bellator.identity.common.data.AlertType;
import com.bellator.identity.common.data.DefaultAlert;
import com.bellator.identity.common.data.Portal;
import com.bellator.identity.common.data.SortDirection;
import com.bellator.identity.imanager.backend.dao.data.AlertDao;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.transaction.annotation.Transactional;

/**
 * Hibernate based data access object layer for Alert object type.
 */
public class HibernateAlertDaoImpl extends AbstractHibernateDataObjectDaoImpl<Alert> implements AlertDao {
    /**
     * Portal DAO used for retrieving portal information to determine if SNMP traps are enabled.
     */
    private PortalDao portalDao;
    
    /**
     * SNMP DAO used for sending the SNMP alerts.
     */
    private SnmpTrapDao snmpTrapDao;

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("rawtypes")
    @Override
    protected Class getDataObjectClass() {
        // Supplies the mapped entity class the base class builds its criteria against, so alerts
        // are queried as DefaultAlert.
        return DefaultAlert.class;
    }
    
    /**
     * Retrieve the current portal dao object.
     * 
     * @return The portal dao being used.
     */
    public PortalDao getPortalDao() {
        return portalDao;
    }
    
    /**
     * Set the portal dao to use.
     * 
     * @param portalDao The portal dao to use.
     */
    public void setPortalDao(PortalDao portalDao) {
        this.portalDao = portalDao;
    }
    
    /**
     * Retrieve the SNMP trap dao to use.
     * 
     * @return The SNMP trap dao being used.
     */
    public SnmpTrapDao getSnmpTrapDao() {
        return snmpTrapDao;
    }
    
    /**
     * Set the SNMP trap dao to use.
     * 
     * @param snmpTrapDao
     */
    public void setSnmpTrapDao(SnmpTrapDao snmpTrapDao) {
        this.snmpTrapDao = snmpTrapDao;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Alert save(Alert dataObject) throws DataAccessException {
        // Rejects an alert whose own category differs from the category of its type before
        // anything is written, so a mismatched pair never reaches the database or a trap; an alert
        // in category A whose type belongs to category B throws DataIntegrityViolationException.
        if (!ObjectUtil.equals(dataObject.getCategory(), dataObject.getType().getCategory())) {
            throw new DataIntegrityViolationException("Alert type " + dataObject.getType() 
                + " is not assigned to category " + dataObject.getCategory());
        }
        
        // The trap is built from the object returned by the base save, not from the argument.
        Alert alert = super.save(dataObject);
        
        // Trap settings come from the portal fetched at save time; when traps are disabled the
        // alert is still saved and returned.
        Portal portal = getPortalDao().getPortal();
        if (portal.isSnmpTrapEnabled()) {
            fireAlertTrap(portal, alert);
        }
        
        return alert;
    }
    
    /**
     * Fire an alert trap for the given alert.
     * 
     * @param portal The portal to use for sending the trap.
     * @param alert The alert to fire the trap for.
     */
    private void fireAlertTrap(Portal portal, Alert alert) {
        // With no trap DAO injected the alert is still saved and the missing sender is only
        // reported in the error log.
        if (getSnmpTrapDao() != null) {
            if (log.isDebugEnabled()) {
                log.debug("Firing SNMP trap for alert: " + alert);
            }
            // The first argument is 1 when the portal's trap protocol value is 6 and 0 otherwise.
            // The trap carries five variable bindings whose OIDs, type codes and values are paired
            // by array position, so the three arrays must keep the same length and order. The
            // first value is the alert date in whole seconds since the epoch, so a date 1500 ms
            // after the epoch is sent as 1. A missing report URL is sent as an empty string.
            snmpTrapDao.sendTrap(portal.getSnmpTrapProtocol() == 6 
                    ? 1 : 0, portal.getSnmpTrapDestination(),
                    portal.getSnmpTrapPort(), portal.getSnmpTrapVersion(),
                    "1.3.6.1.4.1.18956.1.1.2.1.2", 
                    portal.getSnmpTrapCommunityString(), 
                    new String[] {
                        "1.3.6.1.4.1.18956.1.1.2.1.2.1", 
                        "1.3.6.1.4.1.18956.1.1.2.1.2.2", 
                        "1.3.6.1.4.1.18956.1.1.2.1.2.3", 
                        "1.3.6.1.4.1.18956.1.1.2.1.2.4", 
                        "1.3.6.1.4.1.18956.1.1.2.1.2.5"
                    }, new int[] {
                        0, 
                        1, 
                        1, 
                        1,
                        1
                    }, new Object[] {
                        alert.getDate().getTime() / 1000L,
                        alert.getCategory().toString(),
                        alert.getType().toString(),
                        alert.getMessage(),
                        alert.getReportUrl() != null ? alert.getReportUrl().toExternalForm() : ""
                    });
        } else {
            log.error("No SNMP trap DAO defined for trapping alert: " + alert);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected Criteria createMatchCriteriaImpl(String match, Criteria criteria, Collection<String> aliases) {
        // When StringUtil.defined rejects the match or there is no criteria, the criteria come
        // back untouched; otherwise one case-insensitive substring test on the message is added,
        // so a match of err finds a message containing Error. The alias set is not used because no
        // join is needed.
        if (StringUtil.defined(match) && criteria != null) {
            Disjunction temp = Restrictions.disjunction();
            temp.add(Restrictions.ilike("message", "%" + match + "%"));
            criteria.add(temp);
        }
        return criteria;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public int count(final Date startDate, final Date endDate, final AlertCategory[] categories, 
            final AlertType[] types, final String filter) {
        // The date, category and type filters go on a detached criteria so it can be bound to the
        // session inside the callback, where the text filter is added.
        final DetachedCriteria criteria = createBasicCriteria(false, false);
        
        // Both bounds give an inclusive between, a single bound gives ge or le, and no bounds adds
        // no date restriction.
        if (startDate != null || endDate != null) {
            if (startDate != null && endDate != null) {
                criteria.add(Restrictions.between("date", startDate, endDate));
            } else if (startDate != null) {
                criteria.add(Restrictions.ge("date", startDate));
            } else if (endDate != null) {
                criteria.add(Restrictions.le("date", endDate));
            }
        }
        
        // Only a null array skips the category filter; the same holds for types below.
        if (categories != null) {
            criteria.add(Restrictions.in("category", categories));
        }
        
        if (types != null) {
            criteria.add(Restrictions.in("type", types));
        }
        
        // The row count projection makes the query return one number instead of alert objects.
        criteria.setProjection(Projections.rowCount());
            
        List results = (List) getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                // Null is passed for the alias set because the alert match adds no joins.
                Criteria matchCriteria = createMatchCriteria(filter, 
                        criteria.getExecutableCriteria(session), null);
                return matchCriteria.list();
            }
        });
        
        // The row count query yields a single row, so its first element is the total, narrowed
        // from whatever Number type Hibernate returns.
        return ((Number) results.get(0)).intValue();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public Collection<Alert> get(final Date startDate, final Date endDate, final AlertCategory[] categories, 
            final AlertType[] types, final String filter, final String[] orderByColumnNames, 
            final SortDirection[] orderByDirections, final int startAt, final int maxRecordsPerPage) {
        return (List) getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                Collection<String> aliases = new HashSet<String>();
                // The ordered criteria is created inside the session, and the alias set is handed
                // on to createMatchCriteria so both steps see which aliases already exist.
                Criteria criteria = createOrderedCriteria(false, orderByColumnNames, orderByDirections, 
                        session, aliases);
                
                if (startDate != null || endDate != null) {
                    if (startDate != null && endDate != null) {
                        criteria.add(Restrictions.between("date", startDate, endDate));
                    } else if (startDate != null) {
                        criteria.add(Restrictions.ge("date", startDate));
                    } else if (endDate != null) {
                        criteria.add(Restrictions.le("date", endDate));
                    }
                }
                
                if (categories != null) {
                    criteria.add(Restrictions.in("category", categories));
                }
                
                if (types != null) {
                    criteria.add(Restrictions.in("type", types));
                }

                Criteria matchCriteria = createMatchCriteria(filter, criteria, aliases);

                // A negative startAt returns every matching alert. A startAt of 0 or more pages
                // the result and needs a positive page size, so startAt 20 with maxRecordsPerPage
                // 10 returns rows 21 to 30, and a page size of 0 throws.
                if (startAt >= 0) {
                    if (maxRecordsPerPage <= 0) {
                        throw new InvalidDataAccessApiUsageException("must return at least one record");
                    }
                    matchCriteria.setMaxResults(maxRecordsPerPage);
                    matchCriteria.setFirstResult(startAt);
                }
                return matchCriteria.list();
            }
        });
    }
    
    @Override
    protected String getQuickSearchColumnName() {
        // The quick search column is the same message field that createMatchCriteriaImpl searches.
        return "message";
    }
}
