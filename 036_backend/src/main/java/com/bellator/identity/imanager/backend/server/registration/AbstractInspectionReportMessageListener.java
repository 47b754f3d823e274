/*
 * Turns node messages into persisted data: it resolves the sending node, matches the reported
 * desktop applications and application services to stored records, and, for inspection report
 * messages, fills a summary report's network response metrics and VDI ratings and records users'
 * last logins. populateMessage fixes the order: desktop applications (primaries before children),
 * then services, then for inspection reports calculateVdiRatings (connection data, process-to-app
 * resolution, ratings) and the login update. Two Guava loading caches, built in the constructor,
 * hold the matched records. Desktop application entries are changed in place under a per-entry
 * Monitor and saved when evicted if marked updated. init schedules the periodic cleanUp that
 * drives those evictions. Every collaborator is injected through a setter and must be set before
 * the first message arrives.
 */
package com.bellator.identity.imanager.backend.server.registration;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Monitor;
import com.bellator.common.util.StringUtil;
import com.bellator.common.util.concurrent.PriorityScheduledExecutorService;
import com.bellator.identity.common.data.ApplicationService;
import com.bellator.identity.common.data.DataObjectFactory;
import com.bellator.identity.common.data.DefaultApplicationService;
import com.bellator.identity.common.data.DefaultDesktopApplication;
import com.bellator.identity.common.data.DesktopApplication;
import com.bellator.identity.common.data.DesktopApplicationInstance;
import com.bellator.identity.common.data.DesktopApplicationType;
import com.bellator.identity.common.data.Gateway;
import com.bellator.identity.common.data.License;
import com.bellator.identity.common.data.LogRecord;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.PolicyNodeType;
import com.bellator.identity.common.data.User;
import com.bellator.identity.common.data.stats.ApplicationStatistics;
import com.bellator.identity.common.data.stats.LoginStatistics;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.common.reporting.DefaultReport;
import com.bellator.identity.common.reporting.Groupable;
import com.bellator.identity.common.reporting.Report;
import com.bellator.identity.common.reporting.ReportField;
import com.bellator.identity.common.reporting.ReportFieldOperator;
import com.bellator.identity.common.reporting.ReportParameter;
import com.bellator.identity.common.reporting.ReportParameterFactory;
import com.bellator.identity.common.reporting.ReportParameterGroup;
import com.bellator.identity.common.reporting.ReportParameterGroupFactory;
import com.bellator.identity.common.reporting.ReportParameterGroupingOperator;
import com.bellator.identity.common.reporting.ReportResult;
import com.bellator.identity.common.reporting.ReportType;
import com.bellator.identity.imanager.backend.dao.data.ApplicationServiceDao;
import com.bellator.identity.imanager.backend.dao.data.DesktopApplicationDao;
import com.bellator.identity.imanager.backend.dao.data.GatewayDao;
import com.bellator.identity.imanager.backend.dao.data.LicenseDao;
import com.bellator.identity.imanager.backend.dao.data.LogRecordDao;
import com.bellator.identity.imanager.backend.dao.data.NetworkDao;
import com.bellator.identity.imanager.backend.dao.data.NodeDao;
import com.bellator.identity.imanager.backend.dao.data.SummaryReportDao;
import com.bellator.identity.imanager.backend.dao.data.UserDao;
import com.bellator.identity.imanager.backend.dao.reporting.ReportDao;
import com.bellator.identity.imanager.backend.event.ObjectSaveEvent;
import com.bellator.identity.imanager.backend.i18n.Strings;
import com.bellator.identity.imanager.backend.util.VdiProfileUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import org.hibernate.exception.ConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Each instance subscribes itself to the EventBus for ObjectSaveEvent in its constructor, so every
 * subclass instance also receives those notifications through onEvent.
 */
public abstract class AbstractInspectionReportMessageListener implements InspectionReportMessageListener,
        EventSubscriber<ObjectSaveEvent> {

    /**
     * Key for desktopApplicationCache. Name, version and type together identify one application,
     * so two reports naming the same triple share one cache entry and one stored row. A null in
     * any field is allowed and matches only null.
     */
    private class DesktopApplicationIdentity {

        private final String name;

        private final String version;

        private final DesktopApplicationType type;

        /**
         * Copies the three fields at construction, so later changes to the passed application do
         * not move the key within the cache.
         */
        public DesktopApplicationIdentity(DesktopApplication app) {
            this.name = app.getName();
            this.version = app.getAppVersion();
            this.type = app.getType();
        }

        public DesktopApplicationIdentity(String name, String version, DesktopApplicationType type) {
            this.name = name;
            this.version = version;
            this.type = type;
        }

        @Override
        public String toString() {
            return "DesktopApplicationIdentity{name=" + name + ", version=" + version + ", type=" + type + '}';
        }

        /**
         * Starts at 3 and folds in each field with multiplier 67, using the same three fields as
         * equals so that equal identities hash alike.
         */
        @Override
        public int hashCode() {
            int hash = 3;
            hash = 67 * hash + Objects.hashCode(this.name);
            hash = 67 * hash + Objects.hashCode(this.version);
            hash = 67 * hash + Objects.hashCode(this.type);
            return hash;
        }

        /**
         * Requires an exact class match, then compares name, version and type in turn and returns
         * false at the first field that differs.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final DesktopApplicationIdentity other = (DesktopApplicationIdentity) obj;
            if (!Objects.equals(this.name, other.name)) {
                return false;
            }
            if (!Objects.equals(this.version, other.version)) {
                return false;
            }
            if (!Objects.equals(this.type, other.type)) {
                return false;
            }
            return true;
        }

    }

    /**
     * Mutable value stored in desktopApplicationCache: the stored application that the loader
     * found or created, plus a dirty flag. getDesktopApplication merges reported attributes into
     * app while holding monitor. The removal listener reads updated to decide whether app must be
     * saved when the entry leaves the cache.
     */
    private class DesktopApplicationCacheEntry {

        /**
         * Serialises merges into one application by concurrent callers; getDesktopApplication
         * enters it before touching app and leaves in a finally block.
         */
        private final Monitor monitor = new Monitor();

        /**
         * Assigned once by the cache loader from the transaction result, then modified in place by
         * each merge.
         */
        private DesktopApplication app;

        /**
         * Set to true by any merge that changes app. No code here resets it, so an entry marked
         * once is saved when it is removed from the cache.
         */
        private boolean updated;

        public DesktopApplicationCacheEntry() {

        }

        @Override
        public String toString() {
            return "DesktopApplicationCacheEntry{" + "app=" + app + ", monitor=" + monitor + '}';
        }

    }

    /**
     * Entries are built on demand by the loader in the constructor and expire two minutes after
     * they were written, which also triggers the save-on-removal listener.
     */
    private LoadingCache<DesktopApplicationIdentity, DesktopApplicationCacheEntry> desktopApplicationCache;

    /**
     * Maps a service's content (every field except id and version, see ApplicationServiceIdentity)
     * to the stored service; entries expire five minutes after loading, so later lookups go back
     * to the DAO.
     */
    private final LoadingCache<ApplicationServiceIdentity, ApplicationService> applicationServiceCache;

    private DesktopApplicationDao desktopApplicationDao;

    private ApplicationServiceDao applicationServiceDao;

    private PlatformTransactionManager transactionManager;

    private Integer desktopApplicationCacheSize;

    private PriorityScheduledExecutorService priorityScheduledExecutorService;

    private String vdiFitRatingProfileName;

    private String vdiFitServerRatingProfileName;

    private VdiProfileUtil vdiProfileUtil;

    /**
     * Read only by createAverageIncomingNRTReport, which multiplies it by 1,000,000 before
     * comparing it with APPLICATION_RESPONSE_TIME.
     */
    private int incomingAvgNrtConnectionLengthThresholdSeconds;

    private ReportDao reportDao;

    private SummaryReportDao summaryReportDao;

    private UserDao userDao;

    private GatewayDao<Gateway> gatewayDao;

    private NodeDao<Node> nodeDao;

    private LogRecordDao logRecordDao;

    private DataObjectFactory dataObjectFactory;

    private LicenseDao licenseDao;

    private NetworkDao networkDao;

    /**
     * Comma-separated list of destination ports to leave out of the incoming NRT average; each
     * piece is parsed with Integer.parseInt, so it must be a bare integer with no spaces.
     */
    private String incomingAvgNrtPortsToIgnore;

    private String vdiUxRatingProfileName;

    private DataSource dataSource;

    /**
     * Derived from dataSource by setDataSource and null whenever no data source is set.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * getClass() names the logger after the concrete subclass, not after this abstract class.
     */
    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * The loaders call the getters only when a key is first looked up, so the DAOs and transaction
     * manager may be injected after construction but must be present before the first message is
     * processed.
     */
    protected AbstractInspectionReportMessageListener() {
        super();
        EventBus.subscribe(ObjectSaveEvent.class, this);

        // Service loader: looks the service up by name and creates it only when no service of that
        // name exists. Lookup failures surface to callers through LoadingCache.get.
        this.applicationServiceCache = CacheBuilder.newBuilder()
                .expireAfterWrite(5, TimeUnit.MINUTES)
                .build(
                        new CacheLoader<ApplicationServiceIdentity, ApplicationService>() {

                    @Override
                    public ApplicationService load(final ApplicationServiceIdentity identity) throws Exception {
                        if (AbstractInspectionReportMessageListener.this.getLog().isTraceEnabled()) {
                            AbstractInspectionReportMessageListener.this.getLog().trace(
                                    "Looking for app service with name {}",
                                    identity.service.getName());
                        }
                        // The lookup uses only the name, while the cache key compares every field.
                        // Two reported services with the same name but a different description or
                        // type are therefore separate keys that resolve to the same stored
                        // service.
                        ApplicationService svc = AbstractInspectionReportMessageListener.this.getApplicationServiceDao().getByName(identity.service.getName());
                        if (svc == null) {
                            if (AbstractInspectionReportMessageListener.this.getLog().isTraceEnabled()) {
                                AbstractInspectionReportMessageListener.this.getLog().trace(
                                        "App with name {} not found, creating",
                                        identity.service.getName());
                            }
                            // A default definition has REQUIRED propagation, so the insert joins a
                            // transaction already open on the calling thread instead of committing
                            // separately.
                            final TransactionDefinition td = new DefaultTransactionDefinition();
                            final TransactionTemplate tt = new TransactionTemplate(
                                    AbstractInspectionReportMessageListener.this.getTransactionManager(), td);
                            svc = tt.execute(new TransactionCallback<ApplicationService>() {

                                @Override
                                public ApplicationService doInTransaction(TransactionStatus transactionStatus) {
                                    // Copies name, description and type from the reported service
                                    // and leaves the id to the DAO; the object returned by save is
                                    // what gets cached.
                                    ApplicationService newService = new DefaultApplicationService();
                                    newService.setName(identity.service.getName());
                                    newService.setDescription(identity.service.getDescription());
                                    newService.setType(identity.service.getType());
                                    return AbstractInspectionReportMessageListener.this.getApplicationServiceDao().save(newService);
                                }

                            });
                            if (AbstractInspectionReportMessageListener.this.getLog().isTraceEnabled()) {
                                AbstractInspectionReportMessageListener.this.getLog().trace(
                                        "Created app service: {}",
                                        svc);
                            }
                        }
                        if (AbstractInspectionReportMessageListener.this.getLog().isTraceEnabled()) {
                            AbstractInspectionReportMessageListener.this.getLog().trace(
                                    "Caching app service identity: {}",
                                    identity);
                        }
                        return svc;
                    }
                });

        // Desktop application cache: loads or creates the stored app per identity, and writes back
        // changes made by getDesktopApplication when an entry is removed.
        this.desktopApplicationCache = CacheBuilder.newBuilder()
                .expireAfterWrite(2, TimeUnit.MINUTES)
                .removalListener(new RemovalListener<DesktopApplicationIdentity, AbstractInspectionReportMessageListener.DesktopApplicationCacheEntry>() {

                    @Override
                    public void onRemoval(final RemovalNotification<DesktopApplicationIdentity, DesktopApplicationCacheEntry> removal) {
                        // Entries that were only read are dropped with no database write. Guava
                        // runs this listener during cache maintenance, which happens on ordinary
                        // cache access and on the cleanUp calls scheduled by init.
                        if (removal.getValue().updated) {
                            AbstractInspectionReportMessageListener.this.getLog().trace(
                                    "Saving app {} on cache expiration as updated",
                                    removal.getValue().app);

                            // REQUIRES_NEW makes the save commit on its own, apart from any
                            // transaction held by whichever thread happened to trigger the
                            // eviction.
                            final TransactionDefinition td = new DefaultTransactionDefinition(
                                    TransactionDefinition.PROPAGATION_REQUIRES_NEW);
                            final TransactionTemplate tt = new TransactionTemplate(
                                    AbstractInspectionReportMessageListener.this.getTransactionManager(), td);
                            tt.execute(new TransactionCallbackWithoutResult() {

                                @Override
                                public void doInTransactionWithoutResult(
                                        TransactionStatus transactionStatus) {
                                    AbstractInspectionReportMessageListener.this.getDesktopApplicationDao().save(
                                            removal.getValue().app);
                                }
                            });
                        }
                    }
                })
                .build(
                        new CacheLoader<DesktopApplicationIdentity, DesktopApplicationCacheEntry>() {

                    @Override
                    public DesktopApplicationCacheEntry load(final DesktopApplicationIdentity identity)
                    throws Exception {
                        if (AbstractInspectionReportMessageListener.this.getLog().isTraceEnabled()) {
                            AbstractInspectionReportMessageListener.this.getLog().trace(
                                    "Initializing cache entry for identity " + identity);
                        }

                        // A fresh entry starts with updated false, so newly loaded or created apps
                        // are not saved again on eviction unless a later merge changes them.
                        final DesktopApplicationCacheEntry entry = new DesktopApplicationCacheEntry();

                        // Runs the find-or-create in its own committed transaction, so a newly
                        // created app has its id and is visible to other threads before the entry
                        // is handed out.
                        final TransactionDefinition td = new DefaultTransactionDefinition(
                                TransactionDefinition.PROPAGATION_REQUIRES_NEW);
                        final TransactionTemplate tt = new TransactionTemplate(
                                AbstractInspectionReportMessageListener.this.getTransactionManager(), td);
                        entry.app = tt.execute(new TransactionCallback<DesktopApplication>() {

                            @Override
                            public DesktopApplication doInTransaction(TransactionStatus transactionStatus) {
                                List<DesktopApplication> apps = AbstractInspectionReportMessageListener.this.getDesktopApplicationDao().get(
                                        identity.name,
                                        identity.version,
                                        identity.type,
                                        false,
                                        false);
                                // Two or more rows for one identity abort the load. Guava rethrows
                                // an unchecked loader failure as UncheckedExecutionException,
                                // which getDesktopApplication does not turn into its own
                                // RuntimeException.
                                if (apps.size() > 1) {
                                    throw new IllegalStateException(
                                            "More than one app found for app name " +
                                            identity.name + ", version " +
                                            identity.version + ", type " + identity.type);
                                }
                                // Exactly one match is reused; zero matches leave app null and
                                // fall through to creation.
                                DesktopApplication app = (apps.size() == 1 ? apps.iterator().next() : null);
                                if (app == null) {
                                    // The new row carries only the identity fields. Process names,
                                    // flags and dates come later from getDesktopApplication
                                    // merging into this cached object, which is persisted when the
                                    // entry is evicted.
                                    app = new DefaultDesktopApplication();
                                    app.setName(identity.name);
                                    app.setAppVersion(identity.version);
                                    app.setType(identity.type);

                                    app = AbstractInspectionReportMessageListener.this.getDesktopApplicationDao().save(
                                            app);
                                }

                                return app;
                            }

                        });

                        if (AbstractInspectionReportMessageListener.this.getLog().isTraceEnabled()) {
                            AbstractInspectionReportMessageListener.this.getLog().trace(
                                    "Initialized cache entry for identity " + identity +
                                    ", app " + entry.app);
                        }
                        return entry;
                    }

                });
    }

    /**
     * Receives the ObjectSaveEvent subscription made in the constructor; this base class does
     * nothing with the event, and subclasses may override it.
     */
    @Override
    public void onEvent(ObjectSaveEvent event) {
    }

    /**
     * Must run after setPriorityScheduledExecutorService. The task first runs five minutes after
     * scheduling and then every five minutes.
     */
    public void init() {
        /*periodically clean up the caches so expired entries are flushed even when no messages arrive*/
        this.getPriorityScheduledExecutorService().scheduleAtFixedRate(new Runnable() {

            @Override
            public void run() {

                // Each cache is cleaned inside its own try, so a failure while cleaning one (for
                // example a save in the desktop app removal listener) is logged and the other
                // cache is still cleaned.
                for (Cache cache : new Cache[]{AbstractInspectionReportMessageListener.this.desktopApplicationCache,
                    AbstractInspectionReportMessageListener.this.applicationServiceCache}) {
                    try {

                        // cleanUp carries out pending expirations, which fires the removal
                        // listener and so writes out dirty desktop applications even when no new
                        // message touches the cache.
                        cache.cleanUp();
                    } catch (Exception e) {
                        AbstractInspectionReportMessageListener.this.getLog().error(
                                "Error on app cache cleanup",
                                e);
                    }
                }

            }
        },
                5,
                5,
                TimeUnit.MINUTES);
    }

    public DataSource getDataSource() {
        return this.dataSource;
    }

    /**
     * Builds a new JdbcTemplate on every call; passing null clears both the data source and the
     * template.
     */
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
        this.jdbcTemplate = (dataSource != null ? new JdbcTemplate(dataSource) : null);
    }

    public NetworkDao getNetworkDao() {
        return this.networkDao;
    }

    public void setNetworkDao(NetworkDao networkDao) {
        this.networkDao = networkDao;
    }

    public LicenseDao getLicenseDao() {
        return this.licenseDao;
    }

    public void setLicenseDao(LicenseDao licenseDao) {
        this.licenseDao = licenseDao;
    }

    public UserDao getUserDao() {
        return this.userDao;
    }

    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

    public GatewayDao<Gateway> getGatewayDao() {
        return this.gatewayDao;
    }

    public void setGatewayDao(GatewayDao<Gateway> gatewayDao) {
        this.gatewayDao = gatewayDao;
    }

    public NodeDao<Node> getNodeDao() {
        return this.nodeDao;
    }

    public void setNodeDao(NodeDao<Node> nodeDao) {
        this.nodeDao = nodeDao;
    }

    public LogRecordDao getLogRecordDao() {
        return this.logRecordDao;
    }

    public void setLogRecordDao(LogRecordDao logRecordDao) {
        this.logRecordDao = logRecordDao;
    }

    public DataObjectFactory getDataObjectFactory() {
        return this.dataObjectFactory;
    }

    public void setDataObjectFactory(DataObjectFactory dataObjectFactory) {
        this.dataObjectFactory = dataObjectFactory;
    }

    public SummaryReportDao getSummaryReportDao() {
        return this.summaryReportDao;
    }

    public void setSummaryReportDao(SummaryReportDao summaryReportDao) {
        this.summaryReportDao = summaryReportDao;
    }

    public VdiProfileUtil getVdiProfileUtil() {
        return this.vdiProfileUtil;
    }

    public void setVdiProfileUtil(VdiProfileUtil vdiProfileUtil) {
        this.vdiProfileUtil = vdiProfileUtil;
    }

    public int getIncomingAvgNrtConnectionLengthThresholdSeconds() {
        return this.incomingAvgNrtConnectionLengthThresholdSeconds;
    }

    public void setIncomingAvgNrtConnectionLengthThresholdSeconds(int incomingAvgNrtConnectionLengthThresholdSeconds) {
        this.incomingAvgNrtConnectionLengthThresholdSeconds = incomingAvgNrtConnectionLengthThresholdSeconds;
    }

    public ReportDao getReportDao() {
        return this.reportDao;
    }

    public void setReportDao(ReportDao reportDao) {
        this.reportDao = reportDao;
    }

    public String getIncomingAvgNrtPortsToIgnore() {
        return this.incomingAvgNrtPortsToIgnore;
    }

    public void setIncomingAvgNrtPortsToIgnore(String incomingAvgNrtPortsToIgnore) {
        this.incomingAvgNrtPortsToIgnore = incomingAvgNrtPortsToIgnore;
    }

    public String getVdiUxRatingProfileName() {
        return this.vdiUxRatingProfileName;
    }

    public void setVdiUxRatingProfileName(String vdiUxRatingProfileName) {
        this.vdiUxRatingProfileName = vdiUxRatingProfileName;
    }

    public String getVdiFitRatingProfileName() {
        return this.vdiFitRatingProfileName;
    }

    public void setVdiFitRatingProfileName(String vdiFitRatingProfileName) {
        this.vdiFitRatingProfileName = vdiFitRatingProfileName;
    }

    public String getVdiFitServerRatingProfileName() {
        return this.vdiFitServerRatingProfileName;
    }

    public void setVdiFitServerRatingProfileName(String vdiFitServerRatingProfileName) {
        this.vdiFitServerRatingProfileName = vdiFitServerRatingProfileName;
    }

    public PriorityScheduledExecutorService getPriorityScheduledExecutorService() {
        return this.priorityScheduledExecutorService;
    }

    public void setPriorityScheduledExecutorService(PriorityScheduledExecutorService priorityScheduledExecutorService) {
        this.priorityScheduledExecutorService = priorityScheduledExecutorService;
    }

    protected Logger getLog() {
        return this.log;
    }

    public PlatformTransactionManager getTransactionManager() {
        return this.transactionManager;
    }

    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    public DesktopApplicationDao getDesktopApplicationDao() {
        return this.desktopApplicationDao;
    }

    public void setDesktopApplicationDao(DesktopApplicationDao desktopApplicationDao) {
        this.desktopApplicationDao = desktopApplicationDao;
    }

    public ApplicationServiceDao getApplicationServiceDao() {
        return this.applicationServiceDao;
    }

    public void setApplicationServiceDao(ApplicationServiceDao applicationServiceDao) {
        this.applicationServiceDao = applicationServiceDao;
    }

    /**
     * Wraps the reported service in a content-based key. A service already seen within the expiry
     * window returns the cached stored copy; new content runs the loader, which finds by name or
     * creates.
     */
    private ApplicationService getApplicationService(ApplicationService appService)
    throws ExecutionException {
        return this.applicationServiceCache.get(new ApplicationServiceIdentity(appService));
    }

    /**
     * Returns the stored counterparts in input order; null input gives an empty list, and null
     * results from the cache are skipped. A loading failure is rethrown as a RuntimeException
     * naming the service, which stops processing of the remaining services.
     */
    protected Collection<ApplicationService> updateApplicationServices(Collection<ApplicationService> appServices)
    throws ExecutionException {
        if (this.log.isDebugEnabled()) {
            this.log.debug("Updating application services");
        }
        // Pre-sized to the input size, or zero when the input is null.
        final Collection<ApplicationService> savedAppServices = new ArrayList<ApplicationService>(
                appServices != null ? appServices.size() : 0);
        if (appServices != null) {
            for (ApplicationService appService : appServices) {
                if (this.log.isTraceEnabled()) {
                    this.log.trace("Updating app service: " + appService.getName());
                }

                ApplicationService savedAppService = null;
                try {
                    savedAppService = this.getApplicationService(appService);
                    if (savedAppService != null) {
                        savedAppServices.add(savedAppService);
                    }
                } catch (ExecutionException e) {
                    throw new RuntimeException("Failed to update service: " + appService.getName(), e);
                }
            }
        }
        return savedAppServices;
    }

    public Integer getDesktopApplicationCacheSize() {
        return desktopApplicationCacheSize;
    }

    public void setDesktopApplicationCacheSize(Integer desktopApplicationCacheSize) {
        this.desktopApplicationCacheSize = desktopApplicationCacheSize;
    }

    /**
     * Returns false at the first new name whose formatProcessName form is missing from
     * existingProcesses, and true when every name is found. An empty newProcesses therefore
     * returns true.
     */
    private boolean containsAllProcesses(Collection<String> existingProcesses, Collection<String> newProcesses) {
        boolean containsAll = true;

        for (String newProcess : newProcesses) {
            if (!existingProcesses.contains(DesktopApplication.formatProcessName(newProcess))) {
                containsAll = false;

                break;
            }
        }

        return containsAll;
    }

    /**
     * An app counts as used when any statistic's process name appears exactly (no formatting) in
     * the app's process names. used is reassigned on each pass, but the loop breaks on the first
     * true, so the result is true only if some statistic matched. Null statistics, null app names
     * or a null statistic name count as not used.
     */
    private boolean wasAppUsed(DesktopApplication app, Collection<ApplicationStatistics> appStats) {
        boolean used = false;

        if (getLog().isTraceEnabled()) {
            getLog().trace(
                    "Determining if app {} as used, # stats {}",
                    app.getName(),
                    appStats != null ? appStats.size() : 0);
        }

        if (appStats != null) {
            for (ApplicationStatistics appStat : appStats) {
                used = app.getProcessNames() != null &&
                        appStat.getProcessName() != null &&
                        app.getProcessNames().contains(appStat.getProcessName());

                if (used) {
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Found process {} in app", appStat.getProcessName());
                    }
                    break;
                }
            }
        }

        return used;
    }

    /**
     * Resolves a reported app to the shared cached stored app for its name, version and type, and
     * merges the reported attributes into it under the entry's monitor. Returns null when any
     * identity part is missing. Adds to usedAppIds the id of each app whose last-used time this
     * call advances. A ConstraintViolationException is retried once with
     * retryOnConstraintViolation false, and a second one is rethrown.
     */
    private DesktopApplication getDesktopApplication(Node node,
            SummaryReport report,
            DesktopApplication deskApp,
            DesktopApplication parentApp,
            boolean retryOnConstraintViolation,
            final Set<Integer> usedAppIds) {
        try {
            // Both last-seen and last-used use the report's end date, or the current time when
            // there is no report.
            final Date lastSeenUsedDate = ((report != null) ? report.getEndDate() : new Date());

            final TransactionDefinition td = new DefaultTransactionDefinition(
                    TransactionDefinition.PROPAGATION_REQUIRES_NEW);
            final TransactionTemplate tt = new TransactionTemplate(this.getTransactionManager(), td);

            if (getLog().isTraceEnabled()) {
                getLog().trace(
                        "Getting desktop app: {}, parent: {}",
                        deskApp,
                        parentApp);
            }

            // A nameless app with exactly one process takes that process's formatted name. With
            // zero or several processes it stays nameless and is rejected by the check below.
            if (StringUtils.isEmpty(deskApp.getName()) &&
                    (deskApp.getProcessNames() != null && deskApp.getProcessNames().size() == 1)) {
                String simpleProcName = DesktopApplication.formatProcessName(
                        deskApp.getProcessNames().iterator().next());

                getLog().warn(
                        "App {} does not have name set, setting to truncated process name {}",
                        deskApp,
                        simpleProcName);
                deskApp.setName(simpleProcName);
            }

            DesktopApplicationCacheEntry cacheEntry = null;
            // Name and version must be non-empty (StringUtils.isEmpty treats null and "" alike)
            // and type non-null, because together they form the cache key.
            if (!StringUtils.isEmpty(deskApp.getName()) && !StringUtils.isEmpty(deskApp.getAppVersion()) && deskApp.getType() != null) {
                final DesktopApplicationIdentity appId = new DesktopApplicationIdentity(deskApp);
                try {
                    // Callers with equal identities receive the same entry object, so every merge
                    // below acts on one shared instance of the stored app.
                    cacheEntry = this.desktopApplicationCache.get(appId);
                } catch (ExecutionException e) {
                    throw new RuntimeException("Failed to get cache entry for app", e);
                }

                if (getLog().isDebugEnabled()) {
                    getLog().debug("Found existing cache entry: " + cacheEntry);
                }

                try {
                    // Held for the whole merge so that two reports for the same app cannot
                    // interleave their read-compare-set steps on app and updated; the finally
                    // block always releases it.
                    cacheEntry.monitor.enter();

                    if (deskApp.getProcessNames() != null) {
                        // Gives the cached app a mutable set before reported names are added to
                        // it.
                        if (cacheEntry.app.getProcessNames() == null) {
                            cacheEntry.app.setProcessNames(new HashSet<String>(1));
                        }
                        // The entry is marked dirty only when some reported name, after
                        // formatProcessName, is absent; then all reported names are added in their
                        // reported form.
                        if (!this.containsAllProcesses(cacheEntry.app.getProcessNames(), deskApp.getProcessNames())) {
                            if (getLog().isDebugEnabled()) {
                                getLog().debug(
                                        "App found but does not contain all processNames.  Existing = " +
                                        cacheEntry.app.getProcessNames() +
                                        ", current = " +
                                        deskApp.getProcessNames());
                            }

                            cacheEntry.app.getProcessNames().addAll(deskApp.getProcessNames());
                            cacheEntry.updated = true;
                        }
                    }
                    // The parent is replaced when the cached app has none or one with a different
                    // id. A null parentApp never clears an existing parent.
                    if (parentApp != null && (cacheEntry.app.getParent() == null || !Objects.equals(
                            cacheEntry.app.getParent().getId(),
                            parentApp.getId()))) {
                        if (getLog().isTraceEnabled()) {
                            getLog().trace(
                                    "Parent has changed to: {}",
                                    parentApp);
                        }
                        cacheEntry.app.setParent(parentApp);
                        cacheEntry.updated = true;
                    }
                    // This flag and the three below only change from false to true, so a later
                    // report saying false never resets a value already recorded.
                    if (!cacheEntry.app.isInstallsShellExtensions() && deskApp.isInstallsShellExtensions()) {
                        if (getLog().isTraceEnabled()) {
                            getLog().trace("app now installs shell exts");
                        }
                        cacheEntry.app.setInstallsShellExtensions(deskApp.isInstallsShellExtensions());
                        cacheEntry.updated = true;
                    }
                    if (!cacheEntry.app.isUsesDcom() && deskApp.isUsesDcom()) {
                        if (getLog().isTraceEnabled()) {
                            getLog().trace("app now uses dcom");
                        }
                        cacheEntry.app.setUsesDcom(deskApp.isUsesDcom());
                        cacheEntry.updated = true;
                    }
                    if (!cacheEntry.app.isSystemApplication() && deskApp.isSystemApplication()) {
                        if (getLog().isTraceEnabled()) {
                            getLog().trace("app now system app");
                        }
                        cacheEntry.app.setSystemApplication(deskApp.isSystemApplication());
                        cacheEntry.updated = true;
                    }
                    if (!cacheEntry.app.isPatch() && deskApp.isPatch()) {
                        if (getLog().isTraceEnabled()) {
                            getLog().trace("app now a patch");
                        }
                        cacheEntry.app.setPatch(deskApp.isPatch());
                        cacheEntry.updated = true;
                    }
                    // The publisher is filled only when the cached app has none; an existing
                    // publisher is never overwritten by a different one.
                    if (!StringUtil.defined(cacheEntry.app.getPublisher()) && StringUtil.defined(deskApp.getPublisher())) {
                        if (getLog().isTraceEnabled()) {
                            getLog().trace("app setting new publisher: {}", deskApp.getPublisher());
                        }
                        cacheEntry.app.setPublisher(deskApp.getPublisher());
                        cacheEntry.updated = true;
                    }

                    // Last-seen only moves forward. With a stored 10:00, a report ending at 09:30
                    // changes nothing, while one ending at 10:30 sets 10:30 and marks the entry
                    // dirty.
                    if ((cacheEntry.app.getLastSeenTime() == null) || (cacheEntry.app.getLastSeenTime() != null &&
                            cacheEntry.app.getLastSeenTime().compareTo(lastSeenUsedDate) < 0)) {
                        if (getLog().isTraceEnabled()) {
                            getLog().trace("app setting last seen: {}", lastSeenUsedDate);
                        }
                        cacheEntry.app.setLastSeenTime(lastSeenUsedDate);
                        cacheEntry.updated = true;
                    }

                    // Only an app whose last-used time actually advances is added to usedAppIds;
                    // an app already marked used at the same or a later time is left out.
                    if (wasAppUsed(cacheEntry.app, report != null ? report.getApplicationStatistics() : null) && ((cacheEntry.app.getLastUsedTime() == null) || (cacheEntry.app.getLastUsedTime() != null &&
                            cacheEntry.app.getLastUsedTime().compareTo(lastSeenUsedDate) < 0))) {
                        if (getLog().isTraceEnabled()) {
                            getLog().trace("app setting last used: {}", lastSeenUsedDate);
                        }
                        usedAppIds.add(cacheEntry.app.getId());
                        cacheEntry.app.setLastUsedTime(lastSeenUsedDate);
                        cacheEntry.updated = true;
                    }
                }
                finally {
                    cacheEntry.monitor.leave();
                }
            } else {
                // The caller receives null for such an app and leaves it out of its results.
                getLog().warn(
                        "Invalid desktop application.  Null name or version: " + deskApp);
            }

            return cacheEntry != null ? cacheEntry.app : null;
        } catch (ConstraintViolationException e) {
            if (retryOnConstraintViolation) {
                getLog().warn("Constraint violation on app check, attempt retry");
                return this.getDesktopApplication(node, report, deskApp, parentApp, false, usedAppIds);
            } else {
                getLog().warn("Second constraint violation on app check, bailing");
                throw e;
            }
        }
    }

    /**
     * Resolves all reported apps to stored ones and then hands them, with the instances and used
     * ids, to the summary report DAO. Primaries are resolved first so that each child can find its
     * stored parent by name and version. A child whose parent is not among this batch's resolved
     * primaries is dropped. Null input gives an empty result, but updateApplicationInstances is
     * still called.
     */
    protected Collection<DesktopApplication> updateDesktopApplications(Node node,
            SummaryReport report,
            Collection<DesktopApplication> desktopApplications,
            Collection<DesktopApplicationInstance> desktopApplicationInstances)
    throws ExecutionException {
        if (getLog().isTraceEnabled()) {
            getLog().trace(
                    "Updating desktop applications.  Apps = {}, instances = {}",
                    desktopApplications,
                    desktopApplicationInstances);
        }
        final Collection<DesktopApplication> savedDeskApps = new ArrayList<DesktopApplication>(
                desktopApplications != null ? desktopApplications.size() : 0);

        final Map<String, DesktopApplication> savedAppsMap = new HashMap<String, DesktopApplication>(
                desktopApplications != null ? desktopApplications.size() : 0);

        // An app counts as primary exactly when its parent is null; both lists are null when the
        // input is null.
        final Collection<DesktopApplication> primaryApps = desktopApplications != null ?
                desktopApplications.stream()
                .filter(desktopApplication -> desktopApplication.getParent() == null)
                .collect(Collectors.toCollection(ArrayList::new)) :
                null,
                childApps = desktopApplications != null ?
                        desktopApplications.stream()
                        .filter(desktopApplication -> desktopApplication.getParent() != null)
                        .collect(Collectors.toCollection(ArrayList::new)) :
                        null;

        // Filled by getDesktopApplication across both loops, so it holds every app in this batch
        // whose last-used time advanced.
        final Set<Integer> usedAppIds = new HashSet<>();

        DesktopApplication existingApp = null;
        if (primaryApps != null) {
            for (DesktopApplication deskApp : primaryApps) {
                if (this.getLog().isTraceEnabled()) {
                    this.getLog().trace("Updating primary desktop application: " + deskApp);
                }

                existingApp = this.getDesktopApplication(node, report, deskApp, null, true, usedAppIds);

                if (existingApp != null) {
                    savedDeskApps.add(existingApp);
                    // Keyed as name, a bar, then version, e.g. "Editor|2.0". Type is not part of
                    // the key, so a later primary with the same name and version but another type
                    // replaces the earlier one here.
                    savedAppsMap.put(existingApp.getName() + "|" + existingApp.getAppVersion(), existingApp);
                }
            }
        }

        if (childApps != null) {
            for (DesktopApplication deskApp : childApps) {
                if (this.getLog().isTraceEnabled()) {
                    this.getLog().trace("Updating child desktop application: " + deskApp);
                }
                // Looks up the stored parent by the reported parent's name and version, using the
                // same key format as above.
                final DesktopApplication childParent = savedAppsMap.get(deskApp.getParent().getName() + "|" +
                        deskApp.getParent().getAppVersion());

                if (childParent != null) {
                    existingApp = this.getDesktopApplication(node, report, deskApp, childParent, true, usedAppIds);

                    if (existingApp != null) {
                        savedDeskApps.add(existingApp);
                    }
                }
            }
        }

        // Called even when no app was resolved; the date is the report's end date, or now when
        // there is no report.
        this.getSummaryReportDao().updateApplicationInstances(
                node,
                savedDeskApps,
                desktopApplicationInstances,
                usedAppIds,
                report != null ? report.getEndDate() : new Date());

        return savedDeskApps;
    }

    /**
     * Fills three connection metrics on the report from connection records in a window widened by
     * half the report's length on each side. Only IPv4 addresses get queries; for any other
     * address the center NRT is set to null, the incoming NRT is left as is, and the incomplete
     * count is set to 0.
     */
    private void calculateConnectionData(final SummaryReport report,
            final InetAddress currentNodeAddress) {
        final TransactionTemplate tt = new TransactionTemplate(this.getTransactionManager());
        final TransactionDefinition td = new DefaultTransactionDefinition();
        ((DefaultTransactionDefinition) td).setReadOnly(true);

        tt.execute(new TransactionCallbackWithoutResult() {

            @Override
            protected void doInTransactionWithoutResult(TransactionStatus transactionStatus) {
                // For a report from 10:00 to 11:00 the pad is 30 minutes, giving a query window of
                // 09:30 to 11:30.
                final long reportPadMs = (report.getEndDate().getTime() - report.getStartDate().getTime()) / 2L;

                final Date from = new Date(report.getStartDate().getTime() - reportPadMs);
                final Date to = new Date(report.getEndDate().getTime() + reportPadMs);

                if (getLog().isDebugEnabled()) {
                    getLog().debug(
                            "Report is between " + report.getStartDate() + " to " + report.getEndDate()
                            + ".  Querying connection data between " + from + " to " + to + ", current IP: "
                            + currentNodeAddress);
                }

                // A null address to createAverageCenterNRTReport selects connections by the node's
                // SID with ENABLED true.
                Number avgNrt = (currentNodeAddress instanceof Inet4Address ?
                        AbstractInspectionReportMessageListener.this.getReportValue(AbstractInspectionReportMessageListener.this.createAverageCenterNRTReport(
                                report.getNode(),
                                null,
                                from,
                                to))
                        : null);
                // Only when the SID-based query returns no row is the query repeated by source IP
                // with ENABLED false.
                if (avgNrt == null && currentNodeAddress instanceof Inet4Address) {
                    /*no enabled connections found for the node, fall back to searching by IP address*/
                    getLog().info(
                            "No enabled connections found to center for node " + report.getNode().getName()
                            + " for report period.  Will check by IP address but not as reliable");

                    avgNrt = AbstractInspectionReportMessageListener.this.getReportValue(AbstractInspectionReportMessageListener.this.createAverageCenterNRTReport(
                            report.getNode(),
                            currentNodeAddress,
                            from,
                            to));
                }

                // Written even when both queries returned nothing, so any previous value is
                // replaced by null.
                report.setAverageCenterNetworkResponseTime(
                        avgNrt != null ? avgNrt.floatValue() : null);

                avgNrt = (currentNodeAddress instanceof Inet4Address
                        ? AbstractInspectionReportMessageListener.this.getReportValue(AbstractInspectionReportMessageListener.this.createAverageIncomingNRTReport(
                                currentNodeAddress,
                                from,
                                to))
                        : null);

                // Set only when a value came back; otherwise the report keeps whatever incoming
                // NRT it already had.
                if (avgNrt != null) {
                    report.setAverageIncomingNetworkResponseTime(
                            avgNrt.floatValue());
                }

                // The count query's first cell is unboxed to an int.
                report.setIncompleteConnectionCount(
                        currentNodeAddress instanceof Inet4Address ?
                                ((Number) AbstractInspectionReportMessageListener.this.getReportValue(AbstractInspectionReportMessageListener.this.createIncompleteConnectionCountReport(
                                        report.getNode(),
                                        currentNodeAddress,
                                        from,
                                        to))).intValue() :
                                0);
            }
        });
    }

    /**
     * Returns the first column of the first row, or null when the report returns no rows.
     */
    private Number getReportValue(Report report) {
        Number result = null;

        final ReportResult reportResult = this.getReportDao().runReport(report);
        if (reportResult.getResultSize() > 0) {
            result = (Number) reportResult.get(0, 0);
            if (getLog().isTraceEnabled()) {
                getLog().trace(
                        "Result for report " + report.getName() + " is: " + result);
            }
        } else {
            if (getLog().isTraceEnabled()) {
                getLog().trace(
                        "No result found for report " + report.getName());
            }
        }

        return result;
    }

    /**
     * Counts incomplete connections whose source is either the node's SID with ENABLED true or the
     * node's current IP address, within the time window.
     */
    private Report createIncompleteConnectionCountReport(final Node node,
            final InetAddress currentNodeAddress,
            final Date from,
            final Date to) {
        final Report report = new DefaultReport();
        report.setWantTotalCount(false);
        report.setType(ReportType.CONNECTION_RECORDS);
        report.setColumns(new ReportField[]{ReportField.INCOMPLETE_CONNECTION_COUNT});

        final ReportParameterGroup srcGroup = ReportParameterGroupFactory.createSimpleOrReportParameterGroup(
                ReportParameterGroupFactory.createSimpleAndReportParameterGroup(
                        ReportParameterFactory.createEqualsReportParameter(ReportField.SOURCE_ASSET_SID, node.getSid()),
                        ReportParameterFactory.createEqualsReportParameter(
                                ReportField.ENABLED,
                                Boolean.TRUE)),
                ReportParameterFactory.createEqualsReportParameter(
                        ReportField.SOURCE_IP_ADDRESS,
                        currentNodeAddress.getHostAddress()));
        report.setParameters(
                ReportParameterGroupFactory.createSimpleAndReportParameterGroup(
                        srcGroup,
                        ReportParameterFactory.createBetweenReportParameter(ReportField.TIME, new Date[]{from, to})));

        return report;
    }

    /**
     * Averages round-trip time for connections from this node to any gateway's management address
     * within the time window. With no address, the source is matched by SID with ENABLED true;
     * with an address, by IP with ENABLED false.
     */
    private Report createAverageCenterNRTReport(final Node node,
            final InetAddress currentNodeAddress,
            final Date from,
            final Date to) {
        final Report report = new DefaultReport();
        report.setWantTotalCount(false);
        report.setType(ReportType.CONNECTION_RECORDS);
        report.setColumns(new ReportField[]{ReportField.AVERAGE_NETWORK_ROUND_TRIP_TIME});

        final Collection<Groupable> params = new ArrayList<Groupable>(3);
        if (currentNodeAddress == null) {
            params.add(ReportParameterFactory.createEqualsReportParameter(
                    ReportField.SOURCE_ASSET_SID,
                    node.getSid()));
        } else {
            params.add(ReportParameterFactory.createEqualsReportParameter(
                    ReportField.SOURCE_IP_ADDRESS,
                    currentNodeAddress.getHostAddress()));
        }
        // Evaluates to true exactly when no address was given, pairing SID lookups with enabled
        // connections and IP lookups with non-enabled ones.
        params.add(ReportParameterFactory.createEqualsReportParameter(
                ReportField.ENABLED,
                (currentNodeAddress == null ? true : false)));

        final Collection<Groupable> dstIps = new ArrayList<Groupable>();
        // Gateways without a management interface add no destination; each remaining gateway adds
        // one equality, and the equalities are combined with OR below.
        for (Gateway gw : this.getGatewayDao().getAll()) {
            if (gw.getManagementInterface() != null) {
                dstIps.add(ReportParameterFactory.createEqualsReportParameter(
                        ReportField.DESTINATION_IP_ADDRESS,
                        gw.getManagementInterface().getIpAddress()));
            }
        }
        params.add(ReportParameterGroupFactory.createReportParameterGroup(dstIps, ReportParameterGroupingOperator.OR));

        params.add(ReportParameterFactory.createBetweenReportParameter(ReportField.TIME, new Date[]{from, to}));

        report.setParameters(
                ReportParameterGroupFactory.createReportParameterGroup(params, ReportParameterGroupingOperator.AND));

        return report;
    }

    /**
     * Averages round-trip time for connections to this node's address that have a round-trip time,
     * an application response time at or above the threshold, a destination port not in the ignore
     * list, and a time inside the window; all conditions are combined with AND.
     */
    private Report createAverageIncomingNRTReport(final InetAddress currentNodeAddress,
            final Date from,
            final Date to) {
        final Report report = new DefaultReport();
        report.setWantTotalCount(false);
        report.setType(ReportType.CONNECTION_RECORDS);
        report.setColumns(new ReportField[]{ReportField.AVERAGE_NETWORK_ROUND_TRIP_TIME});

        // Capacity 5 when a port ignore list is configured, because it adds one more parameter.
        Collection<Groupable> params = new ArrayList<Groupable>(StringUtil.defined(
                this.getIncomingAvgNrtPortsToIgnore()) ? 5 : 4);
        params.add(ReportParameterFactory.createEqualsReportParameter(
                ReportField.DESTINATION_IP_ADDRESS,
                currentNodeAddress.getHostAddress()));

        ReportParameter param = new ReportParameter();
        param.setField(ReportField.NETWORK_ROUND_TRIP_TIME);
        param.setOperator(ReportFieldOperator.IS_NOT_NULL);
        params.add(param);

        param = new ReportParameter();
        param.setField(ReportField.APPLICATION_RESPONSE_TIME);
        param.setOperator(ReportFieldOperator.GREATER_THAN_OR_EQUALS);
        // The threshold in seconds is multiplied by 1,000,000 before comparison; a threshold of 2
        // seconds becomes 2,000,000.
        param.setValue(
                (this.getIncomingAvgNrtConnectionLengthThresholdSeconds() * 1000000));
        params.add(param);

        // "80,443" becomes NOT_IN [80, 443]; a single "3389" becomes NOT_EQUALS 3389. An entry
        // that does not parse, such as one with a space, throws NumberFormatException.
        if (StringUtil.defined(this.getIncomingAvgNrtPortsToIgnore())) {
            final String[] strPorts = this.getIncomingAvgNrtPortsToIgnore().split(",");
            param = new ReportParameter();
            param.setField(ReportField.DESTINATION_PORT_ICMP_CODE);
            param.setOperator(
                    strPorts.length > 1 ? ReportFieldOperator.NOT_IN : ReportFieldOperator.NOT_EQUALS);
            final Integer[] intPorts = new Integer[strPorts.length];
            for (int i = 0; i < strPorts.length; i++) {
                intPorts[i] = Integer.parseInt(strPorts[i]);
            }
            param.setValue(intPorts.length > 1 ? intPorts : intPorts[0]);
            params.add(param);
        }

        params.add(ReportParameterFactory.createBetweenReportParameter(ReportField.TIME, new Date[]{from, to}));

        report.setParameters(
                ReportParameterGroupFactory.createReportParameterGroup(params, ReportParameterGroupingOperator.AND));

        return report;
    }

    /**
     * Links each application statistic in the report to a desktop application. It first builds
     * separate process-name maps for NORMAL and VMWARE_THINAPP apps, skipping patches, and throws
     * on any other type. Each statistic is then looked up in the map matching its thin flag; when
     * nothing matches, an app is created for the bare process and resolved through
     * getDesktopApplication. Does nothing when the report has no statistics.
     */
    private void resolveDesktopApplications(SummaryReport report,
            Collection<DesktopApplication> desktopApplications)
    throws ExecutionException {
        if (report.getApplicationStatistics() != null) {
            Map<String, DesktopApplication> normalProcessNameAppMap = new HashMap<String, DesktopApplication>(
                    desktopApplications != null ? desktopApplications.size() : 0),
                    thinProcessNameAppMap = new HashMap<String, DesktopApplication>(
                            desktopApplications != null ? desktopApplications.size() : 0);

            if (log.isTraceEnabled()) {
                log.trace("Building process->app maps");
            }
            for (DesktopApplication deskApp : desktopApplications) {
                if (this.log.isTraceEnabled()) {
                    this.log.trace(
                            "Processing app: {}, type: {}",
                            deskApp.getName(),
                            deskApp.getType());
                }

                // Patches and apps without process names add no entries. When two apps list the
                // same process name, the one iterated later wins.
                if (deskApp.getProcessNames() != null && !deskApp.isPatch()) {
                    for (String processName : deskApp.getProcessNames()) {
                        if (this.log.isTraceEnabled()) {
                            this.log.trace("Processing app: {}, process: {}", deskApp.getName(), processName);
                        }
                        switch (deskApp.getType()) {
                            case NORMAL:
                                normalProcessNameAppMap.put(processName, deskApp);
                                break;
                            case VMWARE_THINAPP:
                                thinProcessNameAppMap.put(processName, deskApp);
                                break;
                            default:
                                throw new IllegalArgumentException("Unhandled application type: "
                                        + deskApp.getType()
                                        + ", name: " + deskApp.getName());
                        }
                    }
                }
            }

            DesktopApplication deskApp = null;
            String processFile = null;
            for (ApplicationStatistics appStat : report.getApplicationStatistics()) {
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Resolving app stat: {}", appStat);
                }
                processFile = appStat.getProcessName();
                if (getLog().isDebugEnabled()) {
                    getLog().debug(
                            "Searching for desktop app with name: " + processFile);
                }

                /*the process name may be reported with or without .exe, so look up both forms*/
                deskApp = (appStat.isThin() ? thinProcessNameAppMap : normalProcessNameAppMap).get(processFile);
                // For a statistic named "winword" the maps are tried with "winword" and then
                // "winword.exe".
                if (deskApp == null) {
                    deskApp = (appStat.isThin() ? thinProcessNameAppMap : normalProcessNameAppMap).get(
                            processFile + ".exe");
                }

                // The created app goes through the same cache as reported apps, so repeated
                // unmatched processes resolve to one stored app per formatted name.
                if (deskApp == null) {
                    DesktopApplication app = this.createDesktopApplicationForProcess(appStat);
                    deskApp = this.getDesktopApplication(report.getNode(),
                            report,
                            app,
                            null,
                            true,
                            Sets.newHashSet(app.getId()));
                }

                if (getLog().isDebugEnabled()) {
                    getLog().debug(
                            "Found desktop app: " + deskApp);
                }

                // Set even when resolution returned null, which clears any app the statistic
                // already held.
                appStat.setDesktopApplication(deskApp);
            }
        }
    }

    /**
     * Always of NORMAL type with version "Unknown", whatever the statistic's thin flag. The name
     * is the formatted process name, and the process set holds the raw name exactly as reported.
     */
    private DesktopApplication createDesktopApplicationForProcess(ApplicationStatistics appStat) {
        DesktopApplication deskApp = new DefaultDesktopApplication();
        deskApp.setName(DesktopApplication.formatProcessName(appStat.getProcessName()));
        deskApp.setType(DesktopApplicationType.NORMAL);
        deskApp.setAppVersion("Unknown");
        Set<String> processNames = new HashSet<>(1);
        processNames.add(appStat.getProcessName());
        deskApp.setProcessNames(processNames);

        if (getLog().isDebugEnabled()) {
            getLog().debug("Getting/creating application for unowned process: " + appStat);
        }
        return deskApp;
    }

    /**
     * Order matters: connection metrics and app links are filled in before the profile util reads
     * the report. Nodes of type SERVER use the server fit profile, and all others the regular fit
     * profile. report.getNode() must be non-null, which populateMessage ensures for inspection
     * reports.
     */
    protected void calculateVdiRatings(final SummaryReport report,
            final InetAddress currentNodeAddress,
            final Collection<DesktopApplication> desktopApplications)
    throws ExecutionException {
        this.calculateConnectionData(report, currentNodeAddress);
        this.resolveDesktopApplications(report, desktopApplications);

        final TransactionTemplate tt = new TransactionTemplate(this.getTransactionManager());
        final TransactionDefinition td = new DefaultTransactionDefinition();
        ((DefaultTransactionDefinition) td).setReadOnly(true);
        tt.execute(new TransactionCallbackWithoutResult() {

            @Override
            protected void doInTransactionWithoutResult(TransactionStatus transactionStatus) {
                AbstractInspectionReportMessageListener.this.getVdiProfileUtil().populateVdiRatings(
                        report,
                        report.getNode().getType() == PolicyNodeType.SERVER ?
                                AbstractInspectionReportMessageListener.this.getVdiFitServerRatingProfileName() :
                                AbstractInspectionReportMessageListener.this.getVdiFitRatingProfileName(),
                        AbstractInspectionReportMessageListener.this.getVdiUxRatingProfileName());
            }
        });
    }

    /**
     * Collects, per user, the login to write back later; it does not change the user itself.
     * Statistics without a user id, or with an error string, are ignored. The user is loaded by id
     * when the statistic does not carry one.
     */
    private void updateLastLoginTime(final LoginStatistics loginStats,
            final Map<Integer, Object[]> userLastLoginInfoMap,
            final License license,
            final SummaryReport report) {
        if (loginStats.getUserId() != null && !StringUtil.defined(loginStats.getErrorString())) {
            final TransactionTemplate tt = new TransactionTemplate(this.getTransactionManager());
            final TransactionDefinition td = new DefaultTransactionDefinition();
            ((DefaultTransactionDefinition) td).setReadOnly(true);
            tt.execute(new TransactionCallbackWithoutResult() {

                @Override
                protected void doInTransactionWithoutResult(TransactionStatus transactionStatus) {
                    if (loginStats.getUser() == null) {
                        loginStats.setUser(AbstractInspectionReportMessageListener.this.getUserDao().getById(
                                loginStats.getUserId()));
                    }
                    if (loginStats.getUser() != null) {
                        final Date lastLoginTime = loginStats.getUser().getLastLoginTime();

                        // A login qualifies when the stored user has no last node, no last login
                        // time, or a last login time earlier than this login.
                        if (loginStats.getUser().getLastLoginNode() == null || lastLoginTime == null || lastLoginTime.compareTo(
                                loginStats.getLoginTime()) < 0) {
                            Object[] userLastLoginInfo = userLastLoginInfoMap.get(loginStats.getUser().getId());
                            if (userLastLoginInfo == null) {
                                userLastLoginInfo = new Object[3];
                                userLastLoginInfoMap.put(loginStats.getUser().getId(), userLastLoginInfo);

                                /* the user license limit is only checked for users without a recorded login*/
                                if (lastLoginTime == null &&
                                        license.isUserLimitEnforced() &&
                                        license.getMaximumNumberOfUsers() > 0) {
                                    // Concurrent licenses count the floor of the seven-day average
                                    // of active users; other licenses count logged-in users. With
                                    // a maximum of 100 and a count of 103, the logged message
                                    // reports an excess of 3. This runs at most once per user per
                                    // report, and only when that user has no recorded login.
                                    final int currentLicensedUserCount = license.isConcurrent() ?
                                            (int) Math.floor(
                                                    AbstractInspectionReportMessageListener.this.getLicenseDao().getLicenseConcurrencyStatus().getActiveUsers7DayAverage()) :
                                            AbstractInspectionReportMessageListener.this.getUserDao().getLoggedInCount();
                                    if (currentLicensedUserCount > license.getMaximumNumberOfUsers()) {
                                        AbstractInspectionReportMessageListener.this.logUserLicenseExceeded(
                                                license.getMaximumNumberOfUsers(),
                                                currentLicensedUserCount);
                                    }
                                }
                            }

                            if (AbstractInspectionReportMessageListener.this.getLog().isDebugEnabled()) {
                                AbstractInspectionReportMessageListener.this.getLog().debug(
                                        "Updating user last login info map.  User = " + loginStats.getUser().getName()
                                        + ", time = " + loginStats.getLoginTime() +
                                        ", machine = " + report.getNode().getName());
                            }

                            // Slot layout is login time, node id, network id. A later qualifying
                            // statistic for the same user overwrites these slots, so the last one
                            // in iteration order is written.
                            userLastLoginInfo[0] = loginStats.getLoginTime();
                            userLastLoginInfo[1] = report.getNode().getId();
                            userLastLoginInfo[2] = loginStats.getNetwork() != null ? loginStats.getNetwork().getId() : null;
                        }
                    }
                }
            });
        }
    }

    /**
     * Saves a log record in its own template transaction. Any Throwable is logged and swallowed,
     * so a failed write never interrupts message processing.
     */
    protected void logMessage(final String message, final int logLevel, final int logType) {
        final TransactionTemplate tt = new TransactionTemplate(this.getTransactionManager());
        try {
            tt.execute(new TransactionCallbackWithoutResult() {

                @Override
                protected void doInTransactionWithoutResult(TransactionStatus transactionStatus) {
                    LogRecord logRecord = AbstractInspectionReportMessageListener.this.getDataObjectFactory().createLogRecord();
                    logRecord.setLevel(logLevel);
                    logRecord.setMessage(message);
                    logRecord.setType(logType);
                    AbstractInspectionReportMessageListener.this.getLogRecordDao().save(logRecord);
                }
            });
        } catch (Throwable e) {
            this.getLog().error("Error logging message", e);
        }
    }

    private void logUserLicenseExceeded(int max, int current) {
        // Passes the excess (current minus max) as the single argument of the localized message.
        this.logMessage(Strings.getString("UserLicenseExceeded", current - max), 1, 0);
    }

    /**
     * Reads the license once per report and gathers at most one login entry per user. Each user is
     * then written in a separate transaction, so one failing user does not block the others. Does
     * nothing when the report has no login statistics.
     */
    protected void updateUserLastLoginInformation(SummaryReport report) {
        if (report.getLoginStatistics() != null) {
            final License license = this.getLicenseDao().getLicense();

            final Map<Integer, Object[]> userLastLoginInfoMap = new HashMap<>();

            for (LoginStatistics loginStat : report.getLoginStatistics()) {
                this.updateLastLoginTime(loginStat, userLastLoginInfoMap, license, report);
            }

            Object[] userLastLoginInfo = null;
            for (Integer userId : userLastLoginInfoMap.keySet()) {
                userLastLoginInfo = userLastLoginInfoMap.get(userId);

                this.updateUserLastLoginInformation(
                        userId.intValue(),
                        (Date) userLastLoginInfo[0],
                        ((Integer) userLastLoginInfo[1]).intValue(),
                        (Integer) userLastLoginInfo[2]);
            }
        }
    }

    /**
     * Loads the user with getForUpdate, sets the last login time, node and network (a null network
     * id clears the network), and saves. Any failure is logged, not rethrown.
     */
    private void updateUserLastLoginInformation(final int userId,
            final Date lastLoginTime,
            final int lastLoginNodeId,
            final Integer lastLoginNetworkId
    ) {
        if (this.getLog().isDebugEnabled()) {
            this.getLog().debug(
                    "Saving user last login info.  User id = " +
                    userId +
                    ", last login = " +
                    lastLoginTime +
                    ", node id = " +
                    lastLoginNodeId +
                    ", network id = " +
                    lastLoginNetworkId);
        }

        final TransactionTemplate tt = new TransactionTemplate(this.getTransactionManager());
        try {
            tt.execute(new TransactionCallbackWithoutResult() {

                @Override
                protected void doInTransactionWithoutResult(TransactionStatus transactionStatus) {
                    User user = AbstractInspectionReportMessageListener.this.getUserDao().getForUpdate(userId);

                    user.setLastLoginTime(lastLoginTime);
                    user.setLastLoginNode(AbstractInspectionReportMessageListener.this.getNodeDao().getById(lastLoginNodeId));
                    user.setLastLoginNetwork(lastLoginNetworkId != null ?
                            AbstractInspectionReportMessageListener.this.getNetworkDao().getById(lastLoginNetworkId) :
                            null);
                    AbstractInspectionReportMessageListener.this.getUserDao().save(user);
                }
            });
        } catch (Throwable e) {
            this.getLog().error("Error updating user last login time/machine", e);
        }
    }

    /**
     * Loads the message's node by id and passes it through the data object factory inside a
     * template transaction, clearing the CID properties group on the returned node.
     */
    protected Node getMessageNode(final AbstractMessage message) {
        return new TransactionTemplate(this.getTransactionManager()).execute(new TransactionCallback<Node>() {

            @Override
            public Node doInTransaction(TransactionStatus transactionStatus) {
                Node n = AbstractInspectionReportMessageListener.this.getDataObjectFactory().createNode(
                        AbstractInspectionReportMessageListener.this.getNodeDao().getById(message.getNodeId()));
                n.setCidPropertiesGroup(null);
                return n;
            }
        });
    }

    /**
     * Entry point for a received message; final so that subclasses cannot change the processing
     * order. When no node is found nothing else runs and null is returned. Any failure after the
     * node is loaded is logged as a warning and swallowed, and the node is still returned, with
     * whatever processed lists were set before the failure.
     */
    protected final Node populateMessage(AbstractMessage message) {
        if (this.getLog().isTraceEnabled()) {
            this.getLog().trace(
                    "Submitting message of type {} from node {}",
                    message.getClass().getSimpleName(),
                    message.getNodeId());
        }
        Node node = this.getMessageNode(message);
        if (node != null) {
            if (this.getLog().isTraceEnabled()) {
                this.getLog().trace(
                        "Processing message of type {} from node {}",
                        message.getClass().getSimpleName(),
                        node.getName());
            }

            try {
                // Only inspection report messages supply a report, so for other messages the
                // last-seen and last-used dates fall back to the current time.
                message.setProcessedDesktopApplications(
                        this.updateDesktopApplications(
                                node,
                                (message instanceof InspectionReportMessage ?
                                ((InspectionReportMessage) message).getReport() :
                                null),
                                message.getDesktopApplications(),
                                message.getDesktopApplicationInstances()));
                message.setProcessedApplicationServices(
                        this.updateApplicationServices(
                                message.getApplicationServices()));

                if (message instanceof InspectionReportMessage) {
                    // The node is filled in before calculateVdiRatings, which reads the report's
                    // node for connection queries and for choosing the rating profile.
                    if (((InspectionReportMessage) message).getReport().getNode() == null) {
                        ((InspectionReportMessage) message).getReport().setNode(node);
                    }
                    this.calculateVdiRatings(
                            ((InspectionReportMessage) message).getReport(),
                            ((InspectionReportMessage) message).getRemoteAddress(),
                            message.getProcessedDesktopApplications());

                    this.updateUserLastLoginInformation(
                            ((InspectionReportMessage) message).getReport());
                }

                node.getVmHost();
            } catch (Throwable e) {
                this.getLog().warn(
                        "Failed to process additional report information", e);
            }
        }

        return node;
    }

    /**
     * Cache key for applicationServiceCache that compares the wrapped service by content rather
     * than identity.
     */
    private class ApplicationServiceIdentity {

        private final ApplicationService service;

        private ApplicationServiceIdentity(ApplicationService service) {
            super();
            this.service = service;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            ApplicationServiceIdentity that = (ApplicationServiceIdentity) o;
            // Reflection compares every field except id and version, so a freshly reported service
            // with no id equals a cached one with the same name, description, type and other
            // fields.
            return EqualsBuilder.reflectionEquals(service, that.service, new String[]{"id", "version"});
        }

        @Override
        public int hashCode() {
            // Uses the same excluded fields as equals, so equal identities produce equal hash
            // codes.
            return HashCodeBuilder.reflectionHashCode(service, new String[]{"id", "version"});
        }

    }

}
