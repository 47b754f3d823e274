/*
 * Loads the single portal record through a one-entry cache. Each load also attaches activation
 * codes, computed from the appliance hardware ID and the portal's activation key. The cache loader
 * runs in its own transaction template and reads the hardware ID from the system configuration
 * DAO. It also probes EC2 instance metadata once per DAO instance to decide whether an empty
 * hardware ID is also accepted. Saving writes the entity, merges global and default driver options
 * into hstore columns with native SQL, and invalidates the cache so the next read recomputes the
 * codes. When daily rollup retention is switched on, a background task resets the rolled-up flag
 * on audit summary reports.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate;

import com.amazonaws.util.EC2MetadataUtils;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Sets;
import com.bellator.common.security.SecurityUtil;
import com.bellator.common.util.CollectionUtil;
import com.bellator.common.util.ObjectUtil;
import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.backend.dao.SystemConfigurationDao;
import com.bellator.identity.common.data.DefaultPortal;
import com.bellator.identity.common.data.Portal;
import com.bellator.identity.imanager.backend.dao.data.NodeDao;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;
import com.bellator.identity.imanager.backend.dao.data.StorableJobDao;

import java.security.PrivateKey;
import java.sql.SQLException;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.jasypt.util.digest.Digester;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Hibernate DAO for the Portal entity. Every read of the current portal goes through portalCache.
 * The transaction manager, system configuration DAO and executor service are injected through
 * setters and are read by the cache loader and by save.
 */
public class HibernatePortalDaoImpl extends AbstractHibernateDataObjectDaoImpl<Portal> implements PortalDao {
    /**
     * SHA-256 digester that turns hardware ID and key bytes into activation codes. The constructor
     * attaches the security provider when one is defined.
     */
    private final Digester digester;
    /**
     * Holds at most one portal under the constant key true. Entries expire 30 seconds after
     * loading and are dropped on save, so changes made outside this DAO show up after at most 30
     * seconds.
     */
    private final LoadingCache<Boolean, Portal> portalCache;
    private StorableJobDao storableJobDao = null;
    private NodeDao nodeDao = null;
    private SystemConfigurationDao systemConfigurationDao;
    private PlatformTransactionManager transactionManager;
    private ExecutorService executorService;
    /**
     * Set when the EC2 instance-metadata lookup returns a non-empty instance ID. It is volatile so
     * a value written by one loading thread is visible to others.
     */
    private volatile boolean isAws = false;
    /**
     * Marks that the EC2 lookup has been attempted. It is set in a finally block, so a failed or
     * empty lookup is not retried and isAws stays false.
     */
    private volatile boolean checkedAws = false;

    /**
     * Builds the digester and the portal cache; nothing is read from the database until the first
     * getPortal call.
     */
    public HibernatePortalDaoImpl() {
        super();
        this.digester = new Digester();
        this.digester.setAlgorithm("SHA-256");
        if(SecurityUtil.PROVIDER != null) {
            this.digester.setProvider(SecurityUtil.PROVIDER);
        }
        this.portalCache = CacheBuilder
                .newBuilder()
                .maximumSize(1)
                .expireAfterWrite(30, TimeUnit.SECONDS)
                .build(new CacheLoader<Boolean, Portal>() {
                    @Override
                    public Portal load(Boolean aBoolean) throws Exception {
                        // A TransactionTemplate with default settings joins an active transaction
                        // or starts a new one, so the load also works when called outside a
                        // transactional method.
                        TransactionTemplate tt = new TransactionTemplate(getTransactionManager());
                            return tt.execute(new TransactionCallback<Portal>() {
                                @Override
                                public Portal doInTransaction(TransactionStatus status) {
                                    DetachedCriteria criteria = createBasicCriteria(true, true);
                                    List<Portal> portals = getHibernateTemplate().findByCriteria(criteria);
                                    // Exactly one matching row yields the portal. Zero or several
                                    // rows yield null, and then no activation codes are computed.
                                    Portal portal = portals.size() == 1 ? portals.get(0) : null;
                                    if (portal != null) {
                                        try {
                                            String hardwareId = getSystemConfigurationDao().getApplianceConfiguration().getHardwareId();
                                            // A null hardware ID leaves the set null. That skips
                                            // every alias below and makes the code step log a
                                            // warning instead of setting codes.
                                            Set<String> hardwareIds = hardwareId != null ? Sets.newHashSet(hardwareId) : null;
                                            if(log.isTraceEnabled()) {
                                                log.trace("System hardware ID: {}", hardwareId);
                                            }
                                            // replaceAll rewrites every occurrence, so "AHV-1234"
                                            // also admits "KVM-1234" while the original ID stays
                                            // in the set.
                                            if(hardwareId != null && hardwareId.startsWith("AHV-")) {
                                                hardwareIds.add(hardwareId.replaceAll("AHV-","KVM-"));
                                            }
                                            // An "AWS-" ID gets two aliases: "AWS-1234" adds
                                            // "KVM-1234" and "XEN-1234", giving three IDs in all.
                                            if(hardwareId != null && hardwareId.startsWith("AWS-")) {
                                                if(log.isTraceEnabled()) {
                                                    log.trace("AWS hardware ID found, adding additional mappings for KVM and XEN");
                                                }
                                                hardwareIds.add(hardwareId.replaceAll("AWS-","KVM-"));
                                                hardwareIds.add(hardwareId.replaceAll("AWS-","XEN-"));
                                            }

                                            // The metadata lookup runs only on the first load for
                                            // this DAO instance; later loads reuse isAws.
                                            if(!checkedAws) {
                                                try {
                                                    // EC2MetadataUtils queries the instance metadata
                                                    // service. Off EC2 it fails or returns nothing, and
                                                    // any exception is swallowed so the portal still
                                                    // loads.
                                                    String instanceId = EC2MetadataUtils.getInstanceId();
                                                    if (StringUtils.isNotEmpty(instanceId)) {
                                                        if(log.isTraceEnabled()) {
                                                            log.trace("AWS instance {} found", instanceId);
                                                        }
                                                        isAws = true;
                                                    }
                                                } catch (Exception e) {
                                                } finally {
                                                    checkedAws = true;
                                                }
                                            }

                                            // On EC2 the empty string becomes one more accepted
                                            // hardware ID, but only when a real hardware ID was
                                            // found, since the set is otherwise null.
                                            if(isAws && hardwareIds != null) {
                                                if(log.isTraceEnabled()) {
                                                    log.trace("AWS instance, allowing empty hardware id");
                                                }
                                                hardwareIds.add("");
                                            }

                                            // Each activation code is the digest of a hardware id combined with the activation key
                                            PrivateKey key = portal.getActivationKey();
                                            // Codes are set only when both the hardware IDs and
                                            // the activation key exist; otherwise the portal is
                                            // returned without new codes.
                                            if (hardwareIds != null && key != null) {
                                                Set<String> activationCodes = new HashSet<>(hardwareIds.size());
                                                String digestString = null;
                                                for(String curHardwareId : hardwareIds) {
                                                    // Each code is the Base64 of SHA-256 over the ID
                                                    // bytes (platform default charset) followed by the
                                                    // key's encoded bytes, with padding stripped. A
                                                    // 32-byte digest encodes to 44 characters ending in
                                                    // one '=', which leaves 43.
                                                    digestString = Base64.getEncoder().encodeToString(digester.digest(ArrayUtils.addAll(curHardwareId.getBytes(), key.getEncoded()))).replace("=", "");
                                                    if(log.isTraceEnabled()) {
                                                        log.trace("Setting activation code, hardware id {}", curHardwareId);
                                                    }
                                                    activationCodes.add(digestString);
                                                }
                                                ((DefaultPortal) portal).setActivationCodes(activationCodes);
                                            } else {
                                                log.warn("Cannot set activation code, hardware id or key not available");
                                            }
                                        } catch (ServiceException e) {
                                            // A failure to read the appliance configuration is
                                            // rethrown as a Spring data-access exception, which is
                                            // unchecked, so it can leave the transaction callback.
                                            throw new DataAccessResourceFailureException("Failed to retreive hardware ID", e);
                                        }
                                    }

                                    return portal;
                                }
                            });
                    }
                });
    }

    /**
     * The executor runs the reset task that save submits, so it is needed only when save switches
     * daily rollup on.
     */
    public ExecutorService getExecutorService() {
        return executorService;
    }

    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }

    /**
     * Used by the cache loader and by the reset task to build their transaction templates.
     */
    public PlatformTransactionManager getTransactionManager() {
        return transactionManager;
    }

    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    /**
     * Supplies the appliance hardware ID from which the activation codes are derived.
     */
    public SystemConfigurationDao getSystemConfigurationDao() {
        return systemConfigurationDao;
    }

    public void setSystemConfigurationDao(SystemConfigurationDao systemConfigurationDao) {
        this.systemConfigurationDao = systemConfigurationDao;
    }

    /**
     * Reads the stored row in a separate short-lived session, so the comparison sees the database
     * state rather than the instance held in the caller's session. A missing row counts as a null
     * configuration, so any non-null new configuration reports a change.
     */
    private boolean hasDefaultHealthConfigurationChanged(Portal portal) {
        Session session = null;
        Portal oldPortal;
        try {
            session = this.getSessionFactory().openSession();
            oldPortal = (Portal) session.get(DefaultPortal.class, portal.getId());
        } finally {
            // The session is closed here because it was opened directly rather than bound to a
            // transaction.
            if(session != null) { session.close(); }
        }
        return !ObjectUtil.equals(oldPortal != null?oldPortal.getDefaultSystemHealthCheckConfiguration():null, portal.getDefaultSystemHealthCheckConfiguration());
    }

    @Override
    protected String getQuickSearchColumnName() {
        // Portal has no quick-search column, so any quick search through this DAO fails with this
        // exception.
        throw new UnsupportedOperationException("Quick-search not implemented");
    }

    @Override
    protected Class getDataObjectClass() {
        return DefaultPortal.class;
    }


    /**
     * Always reads through the cache with the key true. The returned portal and its activation
     * codes may be up to 30 seconds old unless save has invalidated the entry. Checked load
     * failures are wrapped as a resource-failure exception.
     */
    @Override
    @Transactional
    public Portal getPortal() throws DataAccessException {
        try {
            return portalCache.get(true);
        } catch (ExecutionException e) {
            throw new DataAccessResourceFailureException("Failed to load system object", e);
        }
    }

    @Override
    @Transactional
    public Portal save(Portal dataObject) throws DataAccessException {
        // The current values are copied before saving so the old daily retention setting can be
        // compared afterwards. The copy comes from the cache, so it reflects the last load.
        Portal curPortal = new DefaultPortal(getPortal());
        final Portal portal = super.save(dataObject);
        // Both option updates are native SQL against globaloptions, outside the mapped entity, and
        // run after the entity save on every call.
        updateDriverOptions(portal);
        updateOptions(portal);
        // Dropping the cache entry forces the next getPortal to reload from the database and
        // recompute activation codes.
        portalCache.invalidateAll();
        // The reset runs only on a switch from 0 to a positive value: 0 to 30 triggers it, while 7
        // to 30 or 30 to 0 does not.
        if(curPortal.getDailyRollupDataRetentionPeriodDays() == 0 && portal.getDailyRollupDataRetentionPeriodDays() > 0) {
            getLog().info("Daily rollup enabled, resetting rolled-up state");
            // The reset runs on the injected executor, so save returns without waiting and the
            // outcome is only logged.
            getExecutorService().submit(new Runnable() {
                @Override
                public void run() {
                    // NOT_SUPPORTED suspends any existing transaction, so the bulk update runs
                    // without a Spring-managed transaction.
                    TransactionDefinition td = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_NOT_SUPPORTED);
                    TransactionTemplate tt = new TransactionTemplate(getTransactionManager(), td);
                    tt.execute(new TransactionCallbackWithoutResult() {
                        @Override
                        protected void doInTransactionWithoutResult(TransactionStatus transactionStatus) {
                            int updateCount = getHibernateTemplate().execute(new HibernateCallback<Integer>() {
                                @Override
                                public Integer doInHibernate(Session session) throws HibernateException, SQLException {
                                    // The update has no WHERE clause, so every summary report row
                                    // is marked as not rolled up.
                                    SQLQuery query = session.createSQLQuery("update tnt_audit.summaryreports set rolled_up = false");
                                    return query.executeUpdate();
                                }
                            });
                            getLog().info("Rolled-up state reset on {} records", updateCount);
                        }
                    });
                }
            });
        }
        return portal;
    }


    /**
     * Merges the portal's global settings into the options hstore with ||, which overwrites the
     * listed keys and keeps any others. Integers and booleans are stored as strings because hstore
     * values are text. With no WHERE clause, every globaloptions row receives the same values.
     */
    @Transactional
    private void updateOptions(final Portal portal) {
        getHibernateTemplate().execute(new HibernateCallback<Portal> () {
            @Override
            public Portal doInHibernate(Session session) throws HibernateException, SQLException {
                SQLQuery sql = session.createSQLQuery("update tnt_config.globaloptions " +
                        "set options = options || hstore('machineLicenseReclaimDays', ?) || hstore('userLicenseReclaimDays', ?) || hstore('rollupHourlyRetentionPeriodDays', ?) || hstore('rollupDailyRetentionPeriodDays', ?) || hstore('rollupWeeklyRetentionPeriodDays', ?) || hstore('rollupMonthlyRetentionPeriodDays', ?) || hstore('rollupYearlyRetentionPeriodDays', ?) || hstore('emailSchedReportsFrom', ?) || hstore('emailSchedReportsTo', ?) || hstore('emailSchedReports', ?) || hstore('emailAlerts', ?) || hstore('nameSchedReportsFrom', ?) || hstore('updateShortNames', ? ) || hstore('awsLastMeteringTimeMs', ?)");
                // Parameter indexes are positional and must follow the order of the ? placeholders
                // in the statement, from 0 to 13.
                sql.setString(0, Integer.toString(portal.getMachineLicenseReclaimDays()));
                sql.setString(1, Integer.toString(portal.getUserLicenseReclaimDays()));
                sql.setString(2, Integer.toString(portal.getHourlyRollupDataRetentionPeriodDays()));
                sql.setString(3, Integer.toString(portal.getDailyRollupDataRetentionPeriodDays()));
                sql.setString(4, Integer.toString(portal.getWeeklyRollupDataRetentionPeriodDays()));
                sql.setString(5, Integer.toString(portal.getMonthlyRollupDataRetentionPeriodDays()));
                sql.setString(6, Integer.toString(portal.getYearlyRollupDataRetentionPeriodDays()));
                sql.setString(7,portal.getDefaultFromEmail());
                sql.setString(8,portal.getDefaultToEmail());
                // Scheduled report email is enabled only when the from address, the to address and
                // the mail relay are all non-empty.
                sql.setString(9, Boolean.toString(StringUtils.isNotEmpty(portal.getDefaultFromEmail()) && StringUtils.isNotEmpty(portal.getDefaultToEmail()) && StringUtils.isNotEmpty(portal.getMailRelay())));
                sql.setString(10, Boolean.toString(false));
                sql.setString(11, portal.getDefaultFromName());
                sql.setString(12, Boolean.toString(portal.isUpdateShortNames()));
                // With no billing time, the key is stored with a NULL value rather than removed.
                sql.setString(13, portal.getLastAwsBillingTime() != null?Long.toString(portal.getLastAwsBillingTime().longValue()):null);
                sql.executeUpdate();
                return portal;
            }
        });
    }

    /**
     * Merges the portal's default driver settings into the default_driver_options hstore the same
     * way as updateOptions, one key per placeholder, in order from 0 to 18.
     */
    @Transactional
    private void updateDriverOptions(final Portal portal) throws DataAccessException {
        getHibernateTemplate().execute(new HibernateCallback<Portal>() {
            @Override
            public Portal doInHibernate(Session session) throws HibernateException, SQLException {
                SQLQuery sql = session.createSQLQuery("update tnt_config.globaloptions " +
                        "set default_driver_options = default_driver_options " +
                        "|| hstore('advanced_whitelist', ?) " +
                        "|| hstore('update_interval', ?) " +
                        "|| hstore('report_retention_days', ?) " +
                        "|| hstore('report_max_upload_count', ?) " +
                        "|| hstore('driver_options', ?) " +
                        "|| hstore('stat_options', ?) " +
                        "|| hstore('traceroute_ports', ?) " +
                        "|| hstore('collector_group', ?) " +
                        "|| hstore('opt_profile_id', ?) " +
                        "|| hstore('opt_exclude_paths', ?) " +
                        "|| hstore('opt_exclude_procs', ?) " +
                        "|| hstore('opt_activity_log', ?) " +
                        "|| hstore('opt_memory_trim', ?) " +
                        "|| hstore('opt_raise_list', ?) " +
                        "|| hstore('opt_lower_list', ?) " +
                        "|| hstore('opt_terminate_list', ?) " +
                        "|| hstore('event_log_logs', ?) " +
                        "|| hstore('event_log_levels', ?) " +
                        "|| hstore('event_log_ids', ?)");

                // Collections are stored as comma-joined text, so ports 80 and 443 become
                // "80,443". A null or empty collection stores a NULL value for its key.
                sql.setString(0, portal.getDefaultAdvancedWhitelist() != null && portal.getDefaultAdvancedWhitelist().size() > 0 ? CollectionUtil.join(portal.getDefaultAdvancedWhitelist(), ",") : null);
                sql.setString(1, Integer.toString(portal.getDefaultIDriverUpdateInterval()));
                sql.setString(2, Integer.toString(portal.getDefaultCidRetentionPeriodDays()));
                sql.setString(3, Integer.toString(portal.getDefaultCidMaxUploadCount()));
                sql.setString(4, Integer.toString(portal.getDefaultIHostConfig()));
                sql.setString(5, Integer.toString(portal.getDefaultDriverStatisticsOptions()));
                sql.setString(6, portal.getDefaultTraceroutePorts() != null && portal.getDefaultTraceroutePorts().size() > 0 ? CollectionUtil.join(portal.getDefaultTraceroutePorts(), ",") : null);
                sql.setString(7, Integer.toString(portal.getDefaultCollectorGroupId()));
                // A null profile id stores NULL rather than a number.
                sql.setString(8, portal.getDefaultOptimizationProfileId() != null?Integer.toString(portal.getDefaultOptimizationProfileId()):null);
                sql.setString(9, CollectionUtils.isNotEmpty(portal.getDefaultOptimizationProfileExcludePaths()) ? portal.getDefaultOptimizationProfileExcludePaths().stream().collect(Collectors.joining(",")) : null);
                sql.setString(10, CollectionUtils.isNotEmpty(portal.getDefaultOptimizationProfileExcludeProcs()) ? portal.getDefaultOptimizationProfileExcludeProcs().stream().collect(Collectors.joining(",")) : null);
                sql.setString(11, Boolean.toString(portal.isDefaultOptimizationProfileActivityLogging()));
                sql.setString(12, Boolean.toString(portal.isDefaultOptimizationProfileMemoryTrimming()));
                sql.setString(13, CollectionUtils.isNotEmpty(portal.getDefaultOptimizationProfileRaiseList())?portal.getDefaultOptimizationProfileRaiseList().stream().collect(Collectors.joining(",")):null);
                sql.setString(14, CollectionUtils.isNotEmpty(portal.getDefaultOptimizationProfileLowerList())?portal.getDefaultOptimizationProfileLowerList().stream().collect(Collectors.joining(",")):null);
                sql.setString(15, CollectionUtils.isNotEmpty(portal.getDefaultOptimizationProfileTerminateList())?portal.getDefaultOptimizationProfileTerminateList().stream().collect(Collectors.joining(",")):null);
                sql.setString(16, CollectionUtils.isNotEmpty(portal.getDefaultEventLogLogs())?portal.getDefaultEventLogLogs().stream().collect(Collectors.joining(",")):null);
                sql.setString(17, CollectionUtils.isNotEmpty(portal.getDefaultEventLogLevels())?portal.getDefaultEventLogLevels().stream().collect(Collectors.joining(",")):null);
                sql.setString(18, CollectionUtils.isNotEmpty(portal.getDefaultEventLogIds())?portal.getDefaultEventLogIds().stream().collect(Collectors.joining(",")):null);
                sql.executeUpdate();
                return portal;
            }
        });
    }

    /**
     * Activation is judged only by whether the cached portal has a certificate, so a change may
     * take up to 30 seconds to show unless save invalidated the cache.
     */
    @Override
    @Transactional
    public boolean isActivated() throws DataAccessException {
        return getPortal().getActivationCertificate() != null;
    }

    public StorableJobDao getStorableJobDao() {
        return storableJobDao;
    }

    public void setStorableJobDao(StorableJobDao storableJobDao) {
        this.storableJobDao = storableJobDao;
    }

    public NodeDao getNodeDao() {
        return nodeDao;
    }

    public void setNodeDao(NodeDao nodeDao) {
        this.nodeDao = nodeDao;
    }
}
