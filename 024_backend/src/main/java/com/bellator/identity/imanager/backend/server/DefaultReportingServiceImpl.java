/*
 * Exposes report operations as a SOAP service, passing queries, exports, filters, categories,
 * custom-report definitions and archived results to injected DAOs and turning DataAccessException
 * into service exceptions with numeric codes. Custom reports run asynchronously: runCustomReport
 * stores a CustomReportStatus under a UUID in the inherited status map and gives a worker bean
 * from the Spring context the report, the status and the transaction manager. Later status and
 * cancel calls take the string form of that UUID. Once init has run, a scheduled task resumes
 * archived reports left pending. Connection-detail and map queries build DefaultReport objects
 * with AND/OR parameter groups and run them through runReport.
 */
package com.bellator.identity.imanager.backend.server;

import com.bellator.common.activation.InputStreamDataSourceAdapter;
import com.bellator.common.util.ArrayUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.data.AbstractDataObject;
import com.bellator.identity.common.data.ArchivedReport;
import com.bellator.identity.common.data.ArchivedReportContainer;
import com.bellator.identity.common.data.AuditRecord;
import com.bellator.identity.common.data.AuditableDataObject;
import com.bellator.identity.common.data.CustomReport;
import com.bellator.identity.common.data.CustomReportContainer;
import com.bellator.identity.common.data.CustomReportStatus;
import com.bellator.identity.common.data.DataObject;
import com.bellator.identity.common.data.DefaultArchivedReport;
import com.bellator.identity.common.data.DefaultCustomReport;
import com.bellator.identity.common.data.DefaultReportCategory;
import com.bellator.identity.common.data.DefaultReportFilter;
import com.bellator.identity.common.data.Gateway;
import com.bellator.identity.common.data.LicensedProducts;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.Protocol;
import com.bellator.identity.common.data.ReportCategory;
import com.bellator.identity.common.data.ReportCategoryContainer;
import com.bellator.identity.common.data.ReportFilterContainer;
import com.bellator.identity.common.data.ServiceContext;
import com.bellator.identity.common.data.SortDirection;
import com.bellator.identity.common.data.TrustedNetwork;
import com.bellator.identity.common.data.User;
import com.bellator.identity.common.export.ExportFormat;
import com.bellator.identity.common.reporting.DefaultReport;
import com.bellator.identity.common.reporting.ExportableReport;
import com.bellator.identity.common.reporting.Groupable;
import com.bellator.identity.common.reporting.Report;
import com.bellator.identity.common.reporting.ReportField;
import com.bellator.identity.common.reporting.ReportParameterFactory;
import com.bellator.identity.common.reporting.ReportParameterGroup;
import com.bellator.identity.common.reporting.ReportParameterGroupingOperator;
import com.bellator.identity.common.reporting.ReportResult;
import com.bellator.identity.common.reporting.ReportSortParameter;
import com.bellator.identity.common.reporting.ReportSortParameterFactory;
import com.bellator.identity.common.reporting.ReportType;
import com.bellator.identity.common.reporting.persistence.ReportReadException;
import com.bellator.identity.common.reporting.persistence.ReportWriteException;
import com.bellator.identity.imanager.backend.dao.data.ArchivedReportDao;
import com.bellator.identity.imanager.backend.dao.data.CustomReportDao;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;
import com.bellator.identity.imanager.backend.dao.data.ReportCategoryDao;
import com.bellator.identity.imanager.backend.dao.data.ReportFilterDao;
import com.bellator.identity.imanager.backend.dao.data.UserDao;
import com.bellator.identity.imanager.backend.dao.netaudit.AuditRecordUniqueIdGenerationStrategy;
import com.bellator.identity.imanager.backend.dao.reporting.CustomReportEmailDao;
import com.bellator.identity.imanager.backend.dao.reporting.CustomReportStorageDao;
import com.bellator.identity.imanager.backend.dao.reporting.CustomReportWorker;
import com.bellator.identity.imanager.backend.dao.reporting.ReportDao;
import com.bellator.identity.imanager.backend.dao.reporting.export.ReportExportDao;
import com.bellator.identity.imanager.backend.dao.reporting.export.ReportExportResult;
import com.bellator.identity.imanager.backend.i18n.Strings;
import com.bellator.identity.imanager.backend.service.ReportingService;
import com.bellator.identity.imanager.backend.service.ReportingServiceException;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.activation.DataHandler;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.dao.DataAccessException;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Published as a document/literal SOAP endpoint with bare parameters, so each operation exchanges
 * a single message part. The generic argument ties the inherited status map and scheduler to
 * CustomReportStatus.
 */
@WebService(endpointInterface = "com.bellator.identity.imanager.backend.service.ReportingService", serviceName = "ReportingService", portName = "ReportingService")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL, parameterStyle = SOAPBinding.ParameterStyle.BARE)
public class DefaultReportingServiceImpl extends AbstractAsynchronousServiceImpl<CustomReportStatus> implements
                ReportingService, ApplicationContextAware {

        
        /**
         * Appended to both map reports. CONNECTION_COUNT is also the descending sort key there, so
         * each map result lists the busiest peers first.
         */
        private static final ReportField[] COMMON_MAP_COLUMNS = new ReportField[] { ReportField.CONNECTION_COUNT };
        /**
         * These DAOs are injected through setters and none is checked for null here, so each must
         * be set before any operation that uses it is called.
         */
        private ReportDao reportDao;
        private ReportExportDao reportExportDao;
        private ReportFilterDao reportFilterDao;
        private ReportCategoryDao reportCategoryDao;
        private CustomReportDao customReportDao;
        private ArchivedReportDao archivedReportDao;
        private CustomReportStorageDao reportStorageDao;
        private UserDao userDao;
        private CustomReportEmailDao reportEmailDao;
        private PortalDao portalDao;

        /**
         * Bean name used for every worker lookup. The polling task and runCustomReport each fetch
         * a worker by this name and configure it, and cancelRunningReport fetches one only to call
         * cancel on it.
         */
        private String customReportWorkerRunnableBeanName;

        /**
         * Set by Spring through ApplicationContextAware. It must be present before any worker
         * lookup, because every lookup calls getBean on it.
         */
        private ApplicationContext applicationContext;

        /**
         * Turns a gateway and a SimpleAuditRecord into the connection id string that getUrlDetails
         * and getIntervalDetails filter on.
         */
        private AuditRecordUniqueIdGenerationStrategy<String> intervalConnectionIdGenerationStrategy;

        /**
         * Backs the transaction that wraps each polling pass, and is also handed to every worker
         * before the worker runs or is queued.
         */
        private PlatformTransactionManager transactionManager;
        
        public PlatformTransactionManager getTransactionManager() {
                return transactionManager;
        }

        public void setTransactionManager(PlatformTransactionManager transactionManager) {
                this.transactionManager = transactionManager;
        }
        
        public AuditRecordUniqueIdGenerationStrategy<String> getIntervalConnectionIdGenerationStrategy() {
                return intervalConnectionIdGenerationStrategy;
        }

        public void setIntervalConnectionIdGenerationStrategy(
                        AuditRecordUniqueIdGenerationStrategy<String> intervalConnectionIdGenerationStrategy) {
                this.intervalConnectionIdGenerationStrategy = intervalConnectionIdGenerationStrategy;
        }

        public ApplicationContext getApplicationContext() {
                return applicationContext;
        }

        @Override
        public void setApplicationContext(ApplicationContext applicationContext) {
                this.applicationContext = applicationContext;
        }

        public String getCustomReportWorkerRunnableBeanName() {
                return customReportWorkerRunnableBeanName;
        }

        public void setCustomReportWorkerRunnableBeanName(String customReportWorkerRunnableBeanName) {
                this.customReportWorkerRunnableBeanName = customReportWorkerRunnableBeanName;
        }

        public ReportExportDao getReportExportDao() {
                return reportExportDao;
        }

        public void setReportExportDao(ReportExportDao reportExportDao) {
                this.reportExportDao = reportExportDao;
        }

        /**
         * Builds a new TransactionTemplate with default settings (REQUIRED propagation) for each
         * polling pass. On the scheduler thread no transaction exists yet, so each pass starts its
         * own.
         */
        private TransactionTemplate createTransactionTemplate() {
                TransactionTemplate tt = new TransactionTemplate(getTransactionManager());
                return tt;
        }
        
        /**
         * Starts the background poller for pending archived reports; until this runs, nothing here
         * resumes them. The task runs at a fixed rate with a 30 second initial delay and a 30
         * second period. A scheduled executor never overlaps runs of one task, so a pass longer
         * than 30 seconds delays the next pass instead of running beside it.
         */
        public void init() {
                getScheduledExecutorService().scheduleAtFixedRate(new Runnable() {

                        @Override
                        public void run() {
                                if (getLog().isTraceEnabled()) {
                                        getLog().trace("Checking for pending reports");
                                }
                                
                                try {
                                	// The whole pass, including every worker.run call, happens
                                	// inside one transaction. A runtime exception thrown inside
                                	// rolls that transaction back and then reaches the catch
                                	// below.
                                	createTransactionTemplate().execute(new TransactionCallbackWithoutResult() {							
										@Override
										protected void doInTransactionWithoutResult(TransactionStatus txStatus) {
				                                // status 4: pending reports
				                                Collection<ArchivedReport> existingReportList = getArchivedReportDao().getByStatus(
				                                                null, null, null, 4,
				                                                new String[] { "creationTime" },
				                                                new SortDirection[] { SortDirection.ASCENDING }, -1, -1);
				                                
				                                // These locals are reused across iterations. status
				                                // is reset for each report so that a match found for
				                                // one report never carries over to the next.
				                                ArchivedReport report = null;
				                                CustomReportStatus status = null;
				                                CustomReportWorker worker;
				                                int totalProcessedCount = 0;
				                                int thisProcessedCount = 0;
				                                // Drains the pending list, then queries again and
				                                // repeats until a query returns null or an empty
				                                // list; ascending creationTime runs the oldest
				                                // report first. The inner loop removes every entry,
				                                // so afterwards only the new query can keep the loop
				                                // going. Example: two pending reports are found and
				                                // both run, the next query finds one and it runs,
				                                // the next finds none, and the total logged is 3.
				                                while (existingReportList != null && existingReportList.size() > 0) {
				                                        thisProcessedCount = 0;
				                                        Iterator<ArchivedReport> reportIr = existingReportList.iterator();
				                                        while (reportIr.hasNext()) {
				                                                // The trace shows the remaining list size, which
				                                                // drops by one for each report as entries are
				                                                // removed.
				                                                if (getLog().isTraceEnabled()) {
				                                                        getLog().trace("Found {} pending reports", existingReportList.size());
				                                                }
				                                                
				                                                report = reportIr.next();
				                                                // Removing through the iterator keeps the outer size
				                                                // check accurate. It needs the DAO to return a
				                                                // modifiable collection; an unmodifiable one would
				                                                // throw UnsupportedOperationException here.
				                                                reportIr.remove();
				                                                
				                                                status = null;
				                                                
				                                                // Looks for an in-memory status already tracking
				                                                // this archived report, so that a report that
				                                                // already has a status in the map keeps reporting
				                                                // under that status's UUID.
				                                                Map<UUID, CustomReportStatus> activeStatusMap = getStatusMap();
				                                                CustomReportStatus activeStatus = null;
				                                                for (UUID reportId : activeStatusMap.keySet()) {
				                                                        activeStatus = activeStatusMap.get(reportId);
				                                                        // Only statuses that already have an archived report
				                                                        // attached can match, compared by archived report
				                                                        // id. The first match ends the search.
				                                                        if (activeStatus.getArchivedReport() != null && activeStatus.getArchivedReport().getId() == report.getId()) {
				                                                                if (getLog().isTraceEnabled()) {
				                                                                        getLog().trace("Associating report ID " + reportId + " with running report");
				                                                                }
				                                                                status = activeStatus;
				                                                                break;
				                                                        }
				                                                }
				                                                
				                                                // With no match, a new status is built from the
				                                                // report's configuration. It is not registered
				                                                // through storeStatus here, so no UUID leads to it
				                                                // through getCustomReportStatus.
				                                                if (status == null) {
				                                                        status = new CustomReportStatus(report.getReportConfiguration());
				                                                }
				                        
				                                                // A worker bean is fetched for each report and given
				                                                // the archived report to resume, not a custom report
				                                                // definition.
				                                                worker = (CustomReportWorker) getApplicationContext().getBean(getCustomReportWorkerRunnableBeanName());
				                                                worker.setResumeReport(report);
				                                                // A pending report with no user is flagged as a
				                                                // scheduled run; one tied to a user is not.
				                                                worker.setScheduledRun(report.getUser() == null);                                                
				                                                // The portal's invite URL becomes the worker's
				                                                // manager address and is read again from the portal
				                                                // DAO for every report.
				                                                worker.setManagerAddress(getPortalDao().getPortal().getInviteUrl());
				                                                worker.setCustomReportStatus(status);
				                                                worker.setTransactionManager(getTransactionManager());
				                                                // run is called directly rather than enqueue, so
				                                                // reports execute one after another on the scheduler
				                                                // thread inside the current transaction.
				                                                worker.run();
				                                                thisProcessedCount++;
				                                        }
				                                        
				                                        if (getLog().isTraceEnabled()) {
				                                                getLog().trace("Execution of " + thisProcessedCount + " existing reports complete, checking for new reports");
				                                        }
				                                        
				                                        totalProcessedCount += thisProcessedCount;
				                                        
				                                        // The outer condition needs a non-empty list, so the
				                                        // inner loop always runs at least once and this
				                                        // count is always above zero here. A new query
				                                        // therefore follows every batch.
				                                        if (thisProcessedCount > 0) {
					                                        existingReportList = getArchivedReportDao().getByStatus(
					                                                        null, null, null, 4,
					                                                        new String[] { "creationTime" },
					                                                        new SortDirection[] { SortDirection.ASCENDING }, -1, -1);
				                                        }
				                                }
				                                
				                                if (getLog().isTraceEnabled()) {
				                                        getLog().trace("No further reports to process, " + totalProcessedCount + " total reports processed");
				                                }
										}
									});
                                } catch (Exception e) {
                                        // Catching here keeps the periodic task alive: a scheduled
                                        // executor cancels all later runs of a task whose run
                                        // throws. The error is only logged.
                                        getLog().error("Failed to run report", e);
                                }
                        }
                        
                }, 30, 30, TimeUnit.SECONDS);
        }

        /**
         * Fetches one report definition by id. A DataAccessException becomes a
         * ReportingServiceException with code 2101 when its cause is a ReportReadException, and
         * 1002 otherwise.
         */
        @Override
        public Report getReport(String reportId) throws ServiceException {
                Report report = null;

                try {
                        report = getReportDao().getReport(reportId);
                } catch (DataAccessException e) {
                        int errorCode = 1002;
                        if (e.getCause() instanceof ReportReadException) {
                                errorCode = 2101;
                        }
                        throw new ReportingServiceException(errorCode, e);
                }

                return report;
        }

        /**
         * Applies the same error mapping as getReport to the DAO's full list of reports.
         */
        @Override
        public Collection<Report> getReports() throws ServiceException {
                Collection<Report> reports = null;

                try {
                        reports = getReportDao().getReports();
                } catch (DataAccessException e) {
                        int errorCode = 1002;
                        if (e.getCause() instanceof ReportReadException) {
                                errorCode = 2101;
                        }
                        throw new ReportingServiceException(errorCode, e);
                }

                return reports;
        }

        public ReportDao getReportDao() {
                return reportDao;
        }

        public void setReportDao(ReportDao reportDao) {
                this.reportDao = reportDao;
        }

        /**
         * Saves through the report DAO. Failures get code 2102 when the cause is a
         * ReportWriteException, and 1002 otherwise.
         */
        @Override
        public void saveReport(Report report) throws ServiceException {
                try {
                        getReportDao().saveReport(report);
                } catch (DataAccessException e) {
                        int errorCode = 1002;
                        if ((Object) e.getCause() instanceof ReportWriteException) {
                                errorCode = 2102;
                        }
                        throw new ReportingServiceException(errorCode, e);
                }
        }

        /**
         * Runs an ad-hoc report synchronously, and every DAO failure maps to code 1002.
         * getUrlDetails, getIntervalDetails and getMapData all end here.
         */
        @Override
        public ReportResult runReport(Report report) throws ServiceException {
                ReportResult result = null;

                try {
                        result = getReportDao().runReport(report);
                } catch (DataAccessException e) {
                        throw new ReportingServiceException(1002, e);
                }

                return result;
        }

        /**
         * Starts an export and blocks the calling thread, polling the export DAO until a result
         * exists, then returns the resulting FileChannel as a DataHandler. No timeout limits the
         * wait. Only an interrupt ends it early, and that surfaces as IllegalStateException rather
         * than as a service exception.
         */
        @Override
        public DataHandler exportReport(ExportableReport expReport) throws ServiceException {
                String reportId = null;
                
                try {
                        ReportExportResult result = null;
                        reportId = getReportExportDao().exportReport(expReport);

                        while (true) {
                                result = getReportExportDao().getResult(reportId);
                                
                                // A null result means the export has not finished, so the thread
                                // sleeps two seconds before checking again.
                                if (result == null) {
                                        try {
                                                Thread.sleep(2000);
                                        } catch (InterruptedException e) {
                                                throw new IllegalStateException("Interrupted waiting for report to finish");
                                        }
                                } else {
                                        
                                        // A stored error is rethrown as a DataAccessException, so
                                        // the catch below wraps it with code 1002.
                                        if (result.getError() != null) {
                                                throw (DataAccessException) result.getError();
                                        } else {
                                        
                                                // Only a FileChannel is accepted, because both the
                                                // stream and the declared length below come from the
                                                // channel.
                                                if (!(result.getResult() instanceof FileChannel)) {
                                                        throw new IllegalStateException("FileChannel expected");
                                                }                                        

                                                FileChannel fChannel = (FileChannel) result.getResult();
                                                
                                                if (getLog().isDebugEnabled()) {
                                                        getLog().debug("Report finished.  Size = " + fChannel.size() + ", position = " + fChannel.position() + ", open = " + fChannel.isOpen());
                                                }
                                                
                                                // Channels.newInputStream reads from the channel's
                                                // current position, and the channel's size is passed
                                                // to the adapter as the content length.
                                                return new DataHandler(new InputStreamDataSourceAdapter(Channels.newInputStream(fChannel), fChannel.size()));
                                        }
                                }
                        }
                                
                } catch (DataAccessException e) {
                        throw new ReportingServiceException(1002, e);
                } catch (IOException e) {
                        throw new ReportingServiceException(1002, e);
                } finally {
                        // Once an export id exists, its stored result is removed on every exit
                        // path, whether success, error or interrupt.
                        if (reportId != null) {
                                getReportExportDao().removeResult(reportId, false);
                        }
                }
        }

        /**
         * Like getReportFilter and saveReportFilter, this wraps DAO failures in a
         * ReportingServiceException with code 1002.
         */
        @Override
        public void deleteReportFilter(DefaultReportFilter filter) throws ServiceException {
                try {
                        reportFilterDao.delete(filter);
                } catch (DataAccessException e) {
                        throw new ReportingServiceException(1002, e);
                }
        }

        @Override
        public DefaultReportFilter getReportFilter(int id) throws ServiceException {
                try {
                        return (DefaultReportFilter) reportFilterDao.getById(id);
                } catch (DataAccessException e) {
                        throw new ReportingServiceException(1002, e);
                }
        }

        /**
         * Unlike the other filter methods, this wraps failures in a plain ServiceException, though
         * still with code 1002.
         */
        @Override
        public ReportFilterContainer getReportFilters() throws ServiceException {
                try {
                        return new ReportFilterContainer(reportFilterDao.getAll());
                } catch (DataAccessException dae) {
                        throw new ServiceException(1002, dae);
                }
        }

        @Override
        public DefaultReportFilter saveReportFilter(DefaultReportFilter filter) throws ServiceException {
                try {
                        return (DefaultReportFilter) reportFilterDao.save(filter);
                } catch (DataAccessException e) {
                        throw new ReportingServiceException(1002, e);
                }
        }

        public ReportFilterDao getReportFilterDao() {
                return reportFilterDao;
        }

        public void setReportFilterDao(ReportFilterDao reportFilterDao) {
                this.reportFilterDao = reportFilterDao;
        }

        /**
         * Returns the first 500 categories at most, starting at record 0 and sorted by name
         * ascending.
         */
        @Override
        public ReportCategoryContainer getReportCategories(LicensedProducts product) throws ServiceException {
                String[] orderCols = new String[] { "name" };
                SortDirection[] orderBys = new SortDirection[] { SortDirection.ASCENDING };
                return new ReportCategoryContainer(reportCategoryDao.getAll(false, orderCols, orderBys, 0, 500));
        }
        
        /**
         * Paged, sorted category query narrowed by the match string. DataAccessException is not
         * caught in the category, archived-report and custom-report query methods, so it reaches
         * the caller unwrapped.
         */
        @Override
        public ReportCategoryContainer getReportCategories(LicensedProducts product, String match, String[] orderByColumnNames,
                        SortDirection[] orderByDirections, int startAt, int maxRecordsPerPage) throws ServiceException {
                return new ReportCategoryContainer(reportCategoryDao.getAll(false, match, orderByColumnNames,
                                orderByDirections, startAt, maxRecordsPerPage));
        }
        
        @Override
        public ReportCategoryContainer getReportCategories(LicensedProducts product, String[] orderByColumnNames,
                        SortDirection[] orderByDirections, int startAt, int maxRecordsPerPage) throws ServiceException {
                return new ReportCategoryContainer(reportCategoryDao.getAll(false, orderByColumnNames, orderByDirections,
                                startAt, maxRecordsPerPage));
        }

        /**
         * The DAO result is cast to DefaultReportCategory; a null result passes the cast and is
         * returned as null.
         */
        @Override
        public DefaultReportCategory getReportCategory(int id) throws ServiceException {
                return (DefaultReportCategory) reportCategoryDao.getById(id);
        }

        /**
         * Deletes a category, custom report or archived report by its runtime type, checked in
         * that order. Null and unrecognised types throw IllegalArgumentException before anything
         * is deleted. After the delete, the object is audited if it is auditable, and scheduled
         * jobs are reloaded when the inherited hasJobAssociation check holds.
         */
        @Override
        public void delete(AbstractDataObject reportObject) throws ServiceException {
                if (reportObject == null) {
                        throw new IllegalArgumentException();
                }

                if (reportObject instanceof ReportCategory) {
                        customReportDao.getByCategory((ReportCategory) reportObject);
                        reportCategoryDao.delete((ReportCategory) reportObject);
                } else if (reportObject instanceof CustomReport) {
                        customReportDao.delete((CustomReport) reportObject);
                } else if (reportObject instanceof ArchivedReport) {
                        archivedReportDao.delete((ArchivedReport) reportObject);
                } else {
                        throw new IllegalArgumentException("Class of object for delete not recognized");
                }

                // The audit record uses the object as passed in, with the "Deleted" format string.
                if ((Object) reportObject instanceof AuditableDataObject) {
                        auditObjectChange(
                                        Strings.getString("DataObjectConfigurationServiceImpl.Audit.Deleted.Format"),
                                        (AuditableDataObject) (Object) reportObject);
                }
                
                if (hasJobAssociation(reportObject)) {
                        reloadScheduledJobs();
                }
        }

        @Override
        public DefaultArchivedReport getArchivedReport(int id) throws ServiceException {
                return (DefaultArchivedReport) archivedReportDao.getById(id);
        }

        @Override
        public ArchivedReportContainer getArchivedReports() throws ServiceException {
                return new ArchivedReportContainer(archivedReportDao.getAll());
        }

        /**
         * Paged archived reports in one category, sorted by the given columns and directions.
         */
        @Override
        public ArchivedReportContainer getArchivedReports(DefaultReportCategory category, String[] orderByColumnNames,
                        SortDirection[] orderByDirections, final int startAt, final int maxRecordsPerPage)
                        throws ServiceException {
                return new ArchivedReportContainer(archivedReportDao.getAll(false, category, orderByColumnNames,
                                orderByDirections, startAt, maxRecordsPerPage));
        }
        
        /**
         * Date-bounded archived report query. startDate and endDate go to the DAO unchanged, so
         * the meaning of a null bound is decided by getByDate.
         */
        @Override
        public ArchivedReportContainer getArchivedReports(Date startDate, Date endDate, DefaultReportCategory category, String[] orderByColumnNames,
                                                          SortDirection[] orderByDirections, final int startAt, final int maxRecordsPerPage) throws ServiceException {
                return new ArchivedReportContainer(archivedReportDao.getByDate(startDate, endDate, category, orderByColumnNames,
                                orderByDirections, startAt, maxRecordsPerPage));                
        }

        /**
         * The same date-bounded query with an added match string.
         */
        @Override
        public ArchivedReportContainer getArchivedReports(DefaultReportCategory category, String match, Date startDate, Date endDate, 
                        String[] orderByColumnNames,SortDirection[] orderByDirections,
                        int startAt, int maxRecordsPerPage) throws ServiceException {
                return new ArchivedReportContainer(archivedReportDao.getByDate(match, startDate, endDate, category, orderByColumnNames,
                                orderByDirections, startAt, maxRecordsPerPage));
        }
        
        /**
         * Counts archived reports in the date range with no match string and no category, passing
         * null for both.
         */
        @Override
        public int getArchivedReportCount(Date startDate, Date endDate) {
                return getArchivedReportCount(null, startDate, endDate, null);
        }

        /**
         * Uses the same countByDate call that getCount makes for ArchivedReport types, where it is
         * called with no dates.
         */
        @Override
        public int getArchivedReportCount(String match, Date startDate, Date endDate, DefaultReportCategory category) {
                return archivedReportDao.countByDate(match, startDate, endDate, category);
        }
        
        @Override
        public ArchivedReportContainer getArchivedReports(DefaultCustomReport customReport) throws ServiceException {
                return new ArchivedReportContainer(archivedReportDao.getByCustomReport(customReport));
        }

        @Override
        public ArchivedReportContainer getArchivedReports(DefaultReportCategory category) throws ServiceException {
                return new ArchivedReportContainer(archivedReportDao.getByCategory(category));
        }

        @Override
        public DefaultCustomReport getCustomReport(int id) throws ServiceException {
                return (DefaultCustomReport) customReportDao.getById(id);
        }

        @Override
        public CustomReportContainer getCustomReports() throws ServiceException {
                return new CustomReportContainer(customReportDao.getAll());
        }

        @Override
        public CustomReportContainer getCustomReports(String[] orderByColumnNames, SortDirection[] orderByDirections,
                        int startAt, int maxRecordsPerPage) throws ServiceException {
                return new CustomReportContainer(customReportDao.getAll(false, orderByColumnNames, orderByDirections,
                                startAt, maxRecordsPerPage));
        }
        
        /**
         * Paged custom reports narrowed by category and match string.
         */
        @Override
        public CustomReportContainer getCustomReports(String match, ReportCategory category, String[] orderByColumnNames, SortDirection[] orderByDirections, 
                        int startAt, int maxRecordsPerPage) throws ServiceException {
                return new CustomReportContainer(customReportDao.getAll(false, category, match, orderByColumnNames, orderByDirections, startAt, maxRecordsPerPage));
        }
        
        /**
         * Streams a stored archived result. The report must carry a results filename, otherwise
         * IllegalArgumentException is thrown. If storage returns no channel, the method returns
         * null rather than throwing.
         */
        @Override
        public DataHandler getReportResults(DefaultArchivedReport archivedReport) throws ServiceException {
                if (archivedReport == null || !StringUtil.defined(archivedReport.getResultsFilename())) {
                        throw new IllegalArgumentException("Archived report object must be populated");
                }

                ReadableByteChannel channel = reportStorageDao.getResults(archivedReport);

                if (channel == null) {
                        return null;
                }
                
                // -1: stream size unknown
                return new DataHandler(new InputStreamDataSourceAdapter(Channels.newInputStream(channel), -1));
        }

        /**
         * Same contract as getReportResults, applied to a custom report's template file.
         */
        @Override
        public DataHandler getReportTemplate(DefaultCustomReport customReport) throws ServiceException {
                if (customReport == null || !StringUtil.defined(customReport.getTemplateFilename())) {
                        throw new IllegalArgumentException("Custom report object must be populated");
                }

                ReadableByteChannel channel = reportStorageDao.getTemplate(customReport);

                if (channel == null) {
                        return null;
                }
                
                // -1: stream size unknown
                return new DataHandler(new InputStreamDataSourceAdapter(Channels.newInputStream(channel), -1));
        }
        
        /**
         * Runs with no filter and no format override; the worker receives both as null.
         */
        @Override
        public String runCustomReport(DefaultCustomReport customReport) throws ServiceException {
                return runCustomReport(customReport, null, null);
        }

        /**
         * Queues a user-started run of a custom report and returns at once with the string form of
         * the status UUID, which getCustomReportStatus and cancelRunningReport(String) accept. The
         * report needs either an API query or a template filename. Without one, the call fails
         * with code 1001 before any status is stored.
         */
        @Override
        public String runCustomReport(DefaultCustomReport customReport, DefaultReportFilter filter, ExportFormat format) throws ServiceException {
                if (customReport == null || (customReport.getApiQuery() == null && !StringUtil.defined(customReport.getTemplateFilename()))) {
                        throw new ServiceException(1001, "Custom report object must be populated");
                }
                
                if (getLog().isTraceEnabled()) {
                        getLog().trace("Running custom report {}, filter {}, format {}, query {}", customReport.getName(), filter, format, customReport.getApiQuery());
                }
                
                // The status is stored before the worker is queued, so the returned id can be
                // looked up even while the job is still waiting.
                CustomReportStatus status = new CustomReportStatus(customReport);
                UUID jobId = storeStatus(status);
                // Each call fetches its own worker bean and sets the overrides: the given filter
                // and format, with the discard-if-empty override fixed at false.
                CustomReportWorker worker = (CustomReportWorker) getApplicationContext().getBean(getCustomReportWorkerRunnableBeanName());
                worker.setCustomReport(customReport);
                worker.setScheduledRun(false);
                worker.setManagerAddress(getPortalDao().getPortal().getInviteUrl());
                worker.setFilterOverride(filter);                
                worker.setCustomReportStatus(status);
                worker.setFormatOverride(format);
                worker.setDiscardIfEmptyOverride(false);
                worker.setTransactionManager(getTransactionManager());

                // The user is taken from the current service context only when a holder, a context
                // and a user are all present; otherwise setUser is not called.
                if (getServiceContextHolder() != null) {
                	ServiceContext serviceContext = getServiceContextHolder().getServiceContext();
                	
                	if (serviceContext != null && serviceContext.getUser() != null) {
                		worker.setUser(serviceContext.getUser());
                	}
                }
                
                worker.setId(jobId);                
                
                try {
                        // Any failure from enqueue, checked or unchecked, becomes a
                        // ServiceException with code 1002.
                        worker.enqueue();
                } catch (Exception e) {
                        throw new ServiceException(1002, e);
                }
                
                return jobId.toString();
        }

        /**
         * Cancels an archived report according to its stored status. Status 3 asks a worker bean
         * to cancel that id and returns the worker's answer. Status 4 is rewritten to 6 and saved
         * without a worker, returning true. Any other status throws IllegalStateException, and an
         * unknown id throws IllegalArgumentException.
         */
        @Override
        public boolean cancelRunningReport(int archivedReportId) throws ServiceException {
                ArchivedReport report = getArchivedReport(archivedReportId);
                
                if (report == null) {
                        throw new IllegalArgumentException("Report not found with ID: " + archivedReportId);
                }

                boolean cancelled = false;
                
                switch (report.getReportStatus()) {
                        // running
                        case 3:
                                CustomReportWorker worker =  (CustomReportWorker) getApplicationContext().getBean(getCustomReportWorkerRunnableBeanName());
                                cancelled = worker.cancel(archivedReportId);
                                break;

                        // pending: mark as cancelled (6)
                        case 4:
                                if (report instanceof DefaultArchivedReport) {
                                        report.setReportStatus(6);
                                        // Saving through this class's save method also writes the
                                        // audit record and reloads scheduled jobs when the
                                        // job-association check holds.
                                        save((DefaultArchivedReport) report);
                                        cancelled = true;
                                } else {
                                        throw new IllegalArgumentException("Unexpected ArchivedReport type: " + report.getClass().getSimpleName());
                                }
                                break;
                                
                        default:
                                throw new IllegalStateException("Can only cancel running or pending reports");
                }
                
                return cancelled;
        }

        /**
         * Maps a job UUID string to its archived report and cancels that report. An id with no
         * status in the map returns false. A status whose archived report is missing, or still has
         * id 0, throws IllegalStateException because there is no stored report to cancel.
         */
        @Override
        public boolean cancelRunningReport(String reportId) throws ServiceException {
                boolean cancelled = false;
                
                CustomReportStatus status = (CustomReportStatus) getStatus(reportId);
                
                if (status != null) {
                        if (status.getArchivedReport() == null || status.getArchivedReport().getId() == 0) {
                                throw new IllegalStateException("No valid archived report found for id " + reportId);
                        }
                        
                        cancelled = cancelRunningReport(status.getArchivedReport().getId());
                }
                
                return cancelled;
        }
        
        @Override
        public CustomReportStatus getCustomReportStatus(String reportId) throws ServiceException {
                return (CustomReportStatus) getStatus(reportId);
        }

        /**
         * Saves a category, custom report or archived report by runtime type; null and other types
         * throw IllegalArgumentException. The audit uses the object returned by the DAO, but the
         * created/updated choice uses the id of the object passed in. For example, a new category
         * with id 0 that the DAO returns with id 12 is still audited with the "Created" format.
         */
        @Override
        public AbstractDataObject save(AbstractDataObject reportObject) throws ServiceException {
                if (reportObject == null) {
                        throw new IllegalArgumentException();
                }

                DataObject result = null;

                if (reportObject instanceof ReportCategory) {
                        result = reportCategoryDao.save((ReportCategory) reportObject);
                } else if (reportObject instanceof CustomReport) {
                        result = customReportDao.save((CustomReport) reportObject);
                } else if (reportObject instanceof ArchivedReport) {
                        result = archivedReportDao.save((ArchivedReport) reportObject);
                } else {
                        throw new IllegalArgumentException("Class of object for save not recognized");
                }

                if (result instanceof AuditableDataObject) {
                        auditObjectChange(
                                        (reportObject.getId() == 0) ? Strings
                                                        .getString("DataObjectConfigurationServiceImpl.Audit.Created.Format")
                                                        : Strings.getString("DataObjectConfigurationServiceImpl.Audit.Updated.Format"),
                                        (AuditableDataObject) result);
                }

                // The job reload is decided on the object passed in, after the save has completed.
                if (hasJobAssociation(reportObject)) {
                        reloadScheduledJobs();
                }

                return (AbstractDataObject) result;
        }

        /**
         * Stores a custom report's template and returns the report as saved at the end. A template
         * filename and non-null data are both required, each enforced with
         * IllegalArgumentException. IOException from reading or storing maps to code 1006. After
         * the template is stored, the export DAO updates the report's supported filters and the
         * report is saved again.
         */
        @Override
        public DefaultCustomReport saveReportTemplate(DefaultCustomReport customReport, DataHandler data) throws ServiceException {
                if (customReport == null || !StringUtil.defined(customReport.getTemplateFilename())) {
                        throw new IllegalArgumentException("Custom report object must be populated");
                }
                
                if (data == null) {
                        throw new IllegalArgumentException("Report template data must be available");
                }

                try {
                        // Formats already on the report are kept; the template is only inspected
                        // when that set is null or empty.
                        if (customReport.getSupportedFormats() == null || customReport.getSupportedFormats().size() == 0) {
                                if (getLog().isTraceEnabled()) {
                                        getLog().trace("No supported formats defined.  Checking template");
                                }
                                
                                // The template is read through one stream from the handler here,
                                // and a second stream is requested from the handler when saving
                                // below.
                                Properties props = getReportExportDao().getTemplateProperties(Channels.newChannel(data.getInputStream()));
                                
                                if (getLog().isTraceEnabled()) {
                                        getLog().trace("Read template properties: " + props);
                                }
                                
                                if (props != null) {
                                        String outputFormat = props.getProperty("lwlOutputFormat");
                                        
                                        if (StringUtils.isNotEmpty(outputFormat)) {
                                                if (getLog().isTraceEnabled()) {
                                                        getLog().trace("Format is: " + outputFormat);
                                                }

                                                // The property is a comma list. For example, "pdf,
                                                // csv" splits into "pdf" and " csv", which are
                                                // trimmed and upper-cased to "PDF" and "CSV" before
                                                // valueOf. A name with no matching ExportFormat
                                                // constant throws IllegalArgumentException, which is
                                                // not caught here.
                                                String[] strFormats = outputFormat.split("\\,");
                                                Set<ExportFormat> formats = new HashSet<ExportFormat>(strFormats.length);
                                                ExportFormat format = null;
                                                
                                                for (String strFormat : strFormats) {
                                                        strFormat = StringUtils.trim(strFormat);
                                                        format = ExportFormat.valueOf(strFormat.toUpperCase());
                                                        
                                                        // The set is empty only on the first pass, so the
                                                        // first format listed becomes the report's export
                                                        // format. A repeated name adds nothing to the set.
                                                        if (formats.size() == 0) {
                                                                customReport.setExportFormat(format);
                                                        }
                                                        
                                                        formats.add(format);
                                                }
                                                
                                                customReport.setSupportedFormats(formats);
                                                
                                                // The report is saved with its new formats before
                                                // the template is stored, and the saved copy is used
                                                // from then on.
                                                customReport = (DefaultCustomReport) getCustomReportDao().save(customReport);
                                        }
                                }
                        }
                        
                        reportStorageDao.saveTemplate(customReport, Channels.newChannel(data.getInputStream()));
                } catch (IOException e) {
                        throw new ServiceException(1006, e);
                }

                // Runs after the template is stored and outside the try block, so its failures are
                // not turned into code 1006.
                getReportExportDao().updateSupportedFilters(customReport);
                
                return (DefaultCustomReport) getCustomReportDao().save(customReport);
        }
        
        /**
         * Counts every object of the type, with no criteria and no category.
         */
        @Override
        public int getCount(LicensedProducts product, Class objectType) throws ServiceException {
                return getCount(product, null, objectType, null);
        }

        /**
         * Counts by type, with assignability checked in this order. Custom reports use category
         * and criteria. Archived reports use criteria and category with no date bounds. Categories
         * use criteria only and reject a category argument with code 1001. A type matching none of
         * these returns 0, and a null type throws IllegalArgumentException.
         */
        @Override
        public int getCount(LicensedProducts product, String criteria, Class objectType, DefaultReportCategory category) throws ServiceException {
                if (objectType == null) {
                        throw new IllegalArgumentException();
                }

                int result = 0;

                if (CustomReport.class.isAssignableFrom(objectType)) {
                        result = customReportDao.countAll(category, criteria);
                } else if (ArchivedReport.class.isAssignableFrom(objectType)) {
                        result = archivedReportDao.countByDate(criteria, null, null, category);
                } else if (ReportCategory.class.isAssignableFrom(objectType)) {
                        if (category != null) {
                                throw new ServiceException(1001, "Category cannot be specified for ReportCategory types");
                        }
                        
                        result = reportCategoryDao.countAll(false, criteria);
                } 

                return result;
        }

        public ReportCategoryDao getReportCategoryDao() {
                return reportCategoryDao;
        }

        public void setReportCategoryDao(ReportCategoryDao reportCategoryDao) {
                this.reportCategoryDao = reportCategoryDao;
        }

        public ArchivedReportDao getArchivedReportDao() {
                return archivedReportDao;
        }

        public void setArchivedReportDao(ArchivedReportDao archivedReportDao) {
                this.archivedReportDao = archivedReportDao;
        }

        public CustomReportDao getCustomReportDao() {
                return customReportDao;
        }

        public void setCustomReportDao(CustomReportDao customReportDao) {
                this.customReportDao = customReportDao;
        }

        public CustomReportStorageDao getReportStorageDao() {
                return reportStorageDao;
        }

        public void setReportStorageDao(CustomReportStorageDao reportStorageDao) {
                this.reportStorageDao = reportStorageDao;
        }

        public CustomReportEmailDao getReportEmailDao() {
                return reportEmailDao;
        }

        public void setReportEmailDao(CustomReportEmailDao reportEmailDao) {
                this.reportEmailDao = reportEmailDao;
        }

        public UserDao getUserDao() {
                return userDao;
        }

        public void setUserDao(UserDao userDao) {
                this.userDao = userDao;
        }

        public PortalDao getPortalDao() {
                return portalDao;
        }

        public void setPortalDao(PortalDao portalDao) {
                this.portalDao = portalDao;
        }

        /**
         * Returns whether the export DAO's test of the report completes. Any exception is logged
         * as a warning and reported as false rather than thrown.
         */
        @Override
        public boolean testCustomReportWithFilters(DefaultCustomReport report) throws ServiceException {
                boolean succeeded = false;
                
                try {
                        getReportExportDao().testCustomReport(report);
                        succeeded = true;
                } catch (Exception e) {
                        getLog().warn("Custom report test failed", e);
                }

                return succeeded;
        }

        /**
         * Fetches the URL records of one connection. The connection id comes from the id strategy,
         * given the gateway and a SimpleAuditRecord built from the packet details. Rows must also
         * match the packet time exactly and the gateway's trusted network id, so the gateway must
         * have a trusted network. Rows are sorted by time, ascending.
         */
        @Override
        public ReportResult getUrlDetails(Gateway packetSeenGw, Date packetTime, InetAddress srcIp, int srcPort, InetAddress destIp, int destPort, int realm, int status, int page, int pageSize)
                        throws ServiceException {
                // A URL_RECORDS report with time, host, details, duration and end-time columns,
                // filtered by the three parameters below joined with AND.
                Report report = new DefaultReport();
                report.setType(ReportType.URL_RECORDS);
                report.setColumns(new ReportField[] { ReportField.TIME, ReportField.URL_HOST, ReportField.URL_DETAILS, ReportField.URL_DURATION_MS, ReportField.URL_END_TIME });

                Collection<Groupable> reportParams = new ArrayList<Groupable>(3);
                reportParams.add(ReportParameterFactory.createEqualsReportParameter(ReportField.TIME, packetTime));
                reportParams.add(ReportParameterFactory.createEqualsReportParameter(ReportField.TRUSTEDNETWORK_ID, packetSeenGw.getTrustedNetwork().getId()));
                // The generated id is cast to Serializable so it can be passed to the parameter
                // factory as the compared value.
                reportParams.add(ReportParameterFactory.createEqualsReportParameter(ReportField.URL_CONNECTION_ID,
                                (Serializable) getIntervalConnectionIdGenerationStrategy().generateUniqueId(packetSeenGw, new SimpleAuditRecord(packetTime, srcIp, srcPort, destIp, destPort, realm, status))));

                ReportParameterGroup paramGroup = new ReportParameterGroup();
                paramGroup.setParameters(reportParams);
                paramGroup.setGroupingOperator(ReportParameterGroupingOperator.AND);

                report.setSortParameters(new ReportSortParameter[] { ReportSortParameterFactory.createAscendingReportSortParameter(ReportField.TIME) });
        
                // Page and page size are applied only when positive, and either one turns on the
                // total count. For example, page 2 with pageSize 0 sets the page and the count
                // flag but leaves the size at the report's default.
                if (page > 0) {
                        report.setWantTotalCount(true);
                        report.setPage(page);
                }
                
                if (pageSize > 0) {
                        report.setWantTotalCount(true);
                        report.setPageSize(pageSize);
                }
                
                report.setParameters(paramGroup);

                return runReport(report);
        }

        /**
         * The same lookup as getUrlDetails, run against interval records. It filters on the
         * interval connection id, sorts by interval time and returns the packet and byte counts
         * for each interval.
         */
        @Override
        public ReportResult getIntervalDetails(Gateway packetSeenGw, Date packetTime, InetAddress srcIp, int srcPort, InetAddress destIp, int destPort, int realm, int status, int page, int pageSize)
                        throws ServiceException {
                Report report = new DefaultReport();
                report.setType(ReportType.INTERVAL_RECORDS);
                report.setColumns(new ReportField[] { ReportField.INTERVAL_TIME, ReportField.INTERVAL_RECEIVED_PACKETS, ReportField.INTERVAL_SENT_PACKETS, ReportField.INTERVAL_RECEIVED_BYTES,
                                ReportField.INTERVAL_SENT_BYTES });

                Collection<Groupable> reportParams = new ArrayList<Groupable>(3);
                reportParams.add(ReportParameterFactory.createEqualsReportParameter(ReportField.TIME, packetTime));
                reportParams.add(ReportParameterFactory.createEqualsReportParameter(ReportField.TRUSTEDNETWORK_ID, packetSeenGw.getTrustedNetwork().getId()));
                reportParams.add(ReportParameterFactory.createEqualsReportParameter(ReportField.INTERVAL_CONNECTION_ID,
                                (Serializable) getIntervalConnectionIdGenerationStrategy().generateUniqueId(packetSeenGw, new SimpleAuditRecord(packetTime, srcIp, srcPort, destIp, destPort, realm, status))));

                ReportParameterGroup paramGroup = new ReportParameterGroup();
                paramGroup.setParameters(reportParams);
                paramGroup.setGroupingOperator(ReportParameterGroupingOperator.AND);

                report.setParameters(paramGroup);
                report.setSortParameters(new ReportSortParameter[] { ReportSortParameterFactory.createAscendingReportSortParameter(ReportField.INTERVAL_TIME) });
                
                if (page > 0) {
                        report.setWantTotalCount(true);
                        report.setPage(page);
                }
                
                if (pageSize > 0) {
                        report.setWantTotalCount(true);
                        report.setPageSize(pageSize);
                }
                
                return runReport(report);
        }

        /**
         * Gives a report an empty AND group backed by a modifiable ArrayList. The map builders
         * then append to it through getParameters().getParameters().
         */
        private void initEmptyReportParameters(Report report) {
                Collection<Groupable> params = new ArrayList<Groupable>();
                ReportParameterGroup paramGroup = new ReportParameterGroup();
                paramGroup.setGroupingOperator(ReportParameterGroupingOperator.AND);
                paramGroup.setParameters(params);
                report.setParameters(paramGroup);
        }
        
        /**
         * Describes the peers that connect to the node: rows whose destination IP is the node's
         * management IP, with source asset and address columns.
         */
        private Report generateBaseMapDestinationReport(Node node) {
                Report report = new DefaultReport();
                
                report.setColumns(new ReportField[] { ReportField.SOURCE_ASSET_ID, ReportField.SOURCE_ASSET_NAME,
                                ReportField.SOURCE_ASSET_PRIORITY, ReportField.SOURCE_IP_ADDRESS });
                initEmptyReportParameters(report);
                report.getParameters().getParameters().add(ReportParameterFactory.createEqualsReportParameter(
                                ReportField.DESTINATION_IP_ADDRESS, node.getManagementInterface().getIpAddress()));
                
                return report;
        }
        
        /**
         * Describes the peers the node connects to, using destination columns. An enabled node
         * matches on its management IP or its SID, through a nested OR group inside the outer AND.
         * A disabled node matches on the IP only.
         */
        private Report generateBaseMapSourceReport(Node node) {
                Report report = new DefaultReport();
                report.setColumns(new ReportField[] { ReportField.DESTINATION_ASSET_ID, ReportField.DESTINATION_ASSET_NAME,
                                ReportField.DESTINATION_IP_ADDRESS, ReportField.DESTINATION_ASSET_PRIORITY });
                initEmptyReportParameters(report);
                
                if (node.isEnabled()) {
                        Collection<Groupable> params = new ArrayList<Groupable>();
                        params.add(ReportParameterFactory.createEqualsReportParameter(ReportField.SOURCE_IP_ADDRESS,
                                        node.getManagementInterface().getIpAddress()));
                        params.add(ReportParameterFactory.createEqualsReportParameter(ReportField.SOURCE_ASSET_SID, node.getSid()));
                        ReportParameterGroup orGroup = new ReportParameterGroup();
                        orGroup.setGroupingOperator(ReportParameterGroupingOperator.OR);
                        orGroup.setParameters(params);
                        report.getParameters().getParameters().add(orGroup);
                } else {
                        report.getParameters().getParameters().add(ReportParameterFactory.createEqualsReportParameter(
                                        ReportField.SOURCE_IP_ADDRESS, node.getManagementInterface().getIpAddress()));
                }
                
                return report;
        }
        
        /**
         * Adds what both map reports share: the connection-count column, no total count, a page
         * size of maxNodes, and optional trusted network, time, protocol and user filters, all
         * joined with AND in the report's group. A descending sort on connection count makes the
         * result hold the top maxNodes rows.
         */
        private Report addCommonMapReportElements(Report report, TrustedNetwork tn, Node node, User user, Date startDate, Date endDate, Collection<Protocol> protocols, int maxNodes) {
                // ArrayUtil.append adds CONNECTION_COUNT after the base columns. For example, the
                // destination report ends with source asset id, name, priority and IP, then
                // connection count.
                report.setColumns((ReportField[]) ArrayUtil.append(report.getColumns(), COMMON_MAP_COLUMNS));
                report.setWantTotalCount(false);
                // maxNodes, already checked to be positive by getMapData, caps each of the two
                // results.
                report.setPageSize(maxNodes);
                
                if (tn != null) {
                        report.getParameters().getParameters().add(ReportParameterFactory.createEqualsReportParameter(ReportField.TRUSTEDNETWORK_ID, tn.getId()));
                }
                
                // The dates pick the time filter. Both give BETWEEN start and end, a start alone
                // gives >= start, an end alone gives <= end, and neither adds no filter.
                if (startDate != null || endDate != null) {
                        if (startDate != null && endDate != null) {
                                report.getParameters().getParameters().add(ReportParameterFactory.createBetweenReportParameter(ReportField.TIME, new Date[] { startDate, endDate }));
                        } else if (startDate != null) {
                                report.getParameters().getParameters().add(ReportParameterFactory.createGreaterThanOrEqualsReportParameter(ReportField.TIME, startDate));
                        } else if (endDate != null) {
                                report.getParameters().getParameters().add(ReportParameterFactory.createLessThanOrEqualsReportParameter(ReportField.TIME, endDate));
                        }
                }
                
                // One protocol becomes an equality test on its id; several become an IN list, so
                // protocols with ids 5, 7 and 9 give IN [5, 7, 9]. A null or empty collection adds
                // no protocol filter.
                if (protocols != null && protocols.size() > 0) {
                        if (protocols.size() == 1) {
                                report.getParameters().getParameters().add(ReportParameterFactory.createEqualsReportParameter(ReportField.PROTOCOL_ID, protocols.iterator().next().getId()));                                
                        } else {
                                Integer[] protocolIds = new Integer[protocols.size()];
                                int index = 0;
                                
                                for (Protocol proto : protocols) {
                                        protocolIds[index++] = proto.getId();
                                }
                                
                                report.getParameters().getParameters().add(ReportParameterFactory.createInReportParameter(ReportField.PROTOCOL_ID, protocolIds));
                        }
                }

                // The user filter matches on the user's UID.
                if (user != null) {
                	report.getParameters().getParameters().add(ReportParameterFactory.createEqualsReportParameter(ReportField.USER_UID, user.getUid()));
                }
                
                report.setSortParameters(new ReportSortParameter[] {
                                ReportSortParameterFactory.createDescendingReportSortParameter(ReportField.CONNECTION_COUNT) });
                
                return report;
        }
        
        /**
         * Returns two results in a fixed order: index 0 from the destination report (peers
         * reaching the node) and index 1 from the source report (peers the node reaches). Node,
         * management interface and a positive maxNodes are checked first, each failing with code
         * 1001. The list comes from Arrays.asList, so it has a fixed size.
         */
        @Override
        public List<ReportResult> getMapData(TrustedNetwork tn, Node node, User user, Date startDate, Date endDate, Collection<Protocol> protocols, int maxNodes) throws ServiceException {
                if (node == null) {
                        throw new ServiceException(1001, "Node cannot be null");
                }
                
                if (node.getManagementInterface() == null) {
                        throw new ServiceException(1001, "Node must have an IP address");
                }
                
                if (maxNodes <= 0) {
                        throw new ServiceException(1001, "Node count must be > 0");
                }
                
                return Arrays.asList(
                                runReport(addCommonMapReportElements(generateBaseMapDestinationReport(node), tn, node, user, startDate, endDate, protocols, maxNodes)),
                                runReport(addCommonMapReportElements(generateBaseMapSourceReport(node), tn, node, user, startDate, endDate, protocols, maxNodes)));
        }  
        
        /**
         * An AuditRecord whose overridden getters return the packet details passed to the
         * constructor, so the id strategy can read time, addresses, ports, realm and result from
         * them. It is an inner class, so each instance also holds a reference to the enclosing
         * service.
         */
        private class SimpleAuditRecord extends AuditRecord {
                private Date packetTime;
                private InetAddress srcIp;
                private int srcPort;
                private InetAddress destIp;
                private int destPort;
                private int realm;
                private int status;
                
                
                public SimpleAuditRecord(final Date packetTime, final InetAddress srcIp, final int srcPort, 
                                         final InetAddress destIp, final int destPort, final int realm,
                                         final int status) {
                        this.packetTime = packetTime;
                        this.srcIp = srcIp;
                        this.srcPort = srcPort;
                        this.destIp = destIp;
                        this.destPort = destPort;
                        this.realm = realm;
                        this.status = status;
                }
                
                @Override
                public Date getTime() {
                        return packetTime;                        
                }

                @Override
                public InetAddress getSourceAddress() {
                        return srcIp;
                }

                @Override
                public int getSourcePort() {
                        return srcPort;
                }

                @Override
                public InetAddress getDestinationAddress() {
                        return destIp;
                }

                @Override
                public int getDestinationPort() {
                        return destPort;
                }

                @Override
                public int getRealm() {
                        return realm;
                }

                /**
                 * Returns the status argument given to the constructor as the record's result.
                 */
                @Override
                public int getResult() {
                        return status;
                }
        }
}
