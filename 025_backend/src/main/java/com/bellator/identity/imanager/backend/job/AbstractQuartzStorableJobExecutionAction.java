/*
 * Runs a Quartz job's subclass work in a fresh transaction and then records the outcome on its
 * stored job row and, optionally, in the audit log. executeInternal takes a per-class lock for
 * StatefulJob subclasses and recovers the application context from the job data map when it was
 * not injected. It then runs executeImpl under REQUIRES_NEW, turns any exception into the result
 * object, and writes that result through updateJobStatus in a second transaction. DAOs, the
 * factory and the transaction manager come from setters or are looked up lazily by bean name. A
 * failed run with unscheduleOnReturn set ends in an exception that unschedules all triggers.
 */
package com.bellator.identity.imanager.backend.job;

import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.backend.dao.SystemConfigurationDao;
import com.bellator.identity.common.data.ApplianceConfiguration;
import com.bellator.identity.common.data.DataObjectFactory;
import com.bellator.identity.common.data.LogRecord;
import com.bellator.identity.common.data.StorableJob;
import com.bellator.identity.imanager.backend.dao.data.LogRecordDao;
import com.bellator.identity.imanager.backend.dao.data.StorableJobDao;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;
import org.quartz.Trigger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.dao.DataAccessException;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public abstract class AbstractQuartzStorableJobExecutionAction extends QuartzJobBean {

    /**
     * Created in the constructor from getClass(), so log output is named after the concrete
     * subclass.
     */
    private Logger log = null;
    private ApplicationContext applicationContext;
    private DataObjectFactory dataObjectFactory;
    /**
     * Assigned at the start of executeInternal; getStorableJob reads the job id from it, so no job
     * lookup works before a run has begun.
     */
    private JobExecutionContext jobExecContext = null;
    private PlatformTransactionManager transactionManager = null;
    private StorableJob job;
    private StorableJobDao jobDao;
    private LogRecordDao logRecordDao;
    /**
     * Set inside the first transaction, after any wait for the lock, and saved as the job's last
     * execution time.
     */
    private Date startTime = null;
    /**
     * When false, updateJobStatus leaves the job row untouched, but the audit record can still be
     * written.
     */
    private boolean saveJobResult = true;
    /**
     * The value -1 means the template keeps its default timeout.
     */
    private int transactionTimeoutSeconds = -1;
    private SystemConfigurationDao systemConfigurationDao;
    private ApplianceConfiguration applianceConfig;

    private boolean unscheduleOnReturn;
    /**
     * Holds one lock per concrete subclass, shared by every instance of that class. The map is
     * guarded by synchronizing on itself, and entries are never removed.
     */
    private static final Map<Class, Lock> concurrentExecutionLockMap = new HashMap<Class, Lock>();

    public SystemConfigurationDao getSystemConfigurationDao() {
        return systemConfigurationDao;
    }

    public void setSystemConfigurationDao(SystemConfigurationDao systemConfigurationDao) {
        this.systemConfigurationDao = systemConfigurationDao;
    }

    public AbstractQuartzStorableJobExecutionAction() {
        log = LoggerFactory.getLogger(getClass());
    }

    public Logger getLogger() {
        return log;
    }

    public int getTransactionTimeoutSeconds() {
        return transactionTimeoutSeconds;
    }

    public void setTransactionTimeoutSeconds(int transactionTimeoutSeconds) {
        this.transactionTimeoutSeconds = transactionTimeoutSeconds;
    }

    private Lock getConcurrentExecutionLock() {
        Lock lock = null;
        // The lookup and the insert happen under one monitor, so two threads of the same class
        // racing here both receive the same lock.
        synchronized (concurrentExecutionLockMap) {
            lock = concurrentExecutionLockMap.get(getClass());
            if (lock == null) {
                lock = new ReentrantLock();
                concurrentExecutionLockMap.put(getClass(), lock);
            }
        }
        return lock;
    }

    protected void executeInternal(final JobExecutionContext context) throws JobExecutionException {
        // Only StatefulJob subclasses are serialized. For example, if two fires of one such class
        // overlap, the second blocks at lock() until the first reaches the finally block. Other
        // jobs run with no lock at all.
        final Lock concurrentExecutionLock = (this instanceof StatefulJob) ? getConcurrentExecutionLock() : null;
        try {
            if (concurrentExecutionLock != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Obtaining concurrent execution lock");
                }
                long startAt = System.currentTimeMillis();
                // Blocks with no timeout.
                concurrentExecutionLock.lock();
                if (log.isDebugEnabled()) {
                    log.debug("Lock obtained after " + (System.currentTimeMillis() - startAt) + " ms");
                }
            }
            this.jobExecContext = context;
            // The job data map entry must hold an ApplicationContext under "applicationContext";
            // otherwise the later lazy bean lookups have no context to use.
            if (getApplicationContext() == null) {
                log.warn("ApplicationContext not set at beginning of executeInternal.  Checking job data map");
                setApplicationContext((ApplicationContext) context.getJobDetail().getJobDataMap().get("applicationContext"));
            }
            // One template serves both transactions, so the timeout and the REQUIRES_NEW behaviour
            // set below also apply to the status update.
            TransactionTemplate tt = new TransactionTemplate(getTransactionManager());
            if (getTransactionTimeoutSeconds() != -1) {
                tt.setTimeout(getTransactionTimeoutSeconds());
            }

            Object result = null;
            try {
                tt.setPropagationBehavior(TransactionTemplate.PROPAGATION_REQUIRES_NEW);
                result = tt.execute(new TransactionCallback() {
                    // Kept as a field of the callback so that the finally block can hand whichever
                    // value was produced to the Quartz context.
                    Object innerResult = null;

                    /**
                     * {@inheritDoc}
                     */
                    public Object doInTransaction(TransactionStatus txStatus) {
                        try {
                            // Set here, so the recorded start marks the beginning of the real work
                            // rather than the time spent waiting for the lock.
                            startTime = new Date();
                            if (log.isDebugEnabled()) {
                                log.debug("Execution started at: " + startTime);
                            }

                            innerResult = executeImpl();
                        } catch (Exception e) {
                            log.error("Error executing storable job", e);
                            // The exception is returned, not thrown, so the template commits this
                            // transaction and the exception travels on as an ordinary result.
                            innerResult = e;
                        } finally {
                            context.setResult(innerResult);
                        }
                        return innerResult;
                    }
                });
            } catch (RuntimeException e) {
                // Failures raised by the template itself, such as a failed begin or commit, are
                // also kept as the result so that they are recorded like job errors.
                log.error("Error executing storable job", e);
                result = e;
            }

            // Record the outcome of the run in its own new transaction.
            final Object finalResult = result;
            // This callback catches nothing, so a failure while saving the status propagates out
            // of executeInternal; the lock is still released by the finally block.
            tt.execute(new TransactionCallback() {
                public Object doInTransaction(TransactionStatus txStatus) {
                    updateJobStatus(finalResult);
                    return null;
                }
            });

            // Without the unschedule flag an exception is only recorded and logged, and the job
            // stays scheduled.
            if (finalResult instanceof Throwable && doUnscheduleOnReturn()) {
                log.error("Cancelling future runs of job on error");
                // An existing JobExecutionException is reused so that its own message and settings
                // survive; any other throwable is wrapped in a new one.
                JobExecutionException jobExe =
                        (finalResult instanceof JobExecutionException) ? (JobExecutionException) finalResult :
                                new JobExecutionException((Throwable) finalResult);
                jobExe.setUnscheduleAllTriggers(true);
                // Rethrow so that the scheduler unschedules all triggers of this job.
                throw jobExe;
            }
        } finally {
            if (concurrentExecutionLock != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Releasing concurrent execution lock");
                }
                concurrentExecutionLock.unlock();
            }
        }
    }

    protected Date getStartTime() {
        return startTime;
    }

    /**
     * The subclass's work. Its return value becomes the status text through toString, and a null
     * return leaves the status null and writes no audit record.
     */
    protected abstract Object executeImpl() throws Exception;

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    @Deprecated
    protected Object getBean(String name) {
        // Warns on every call, then resolves the bean by name; this needs the application context
        // to be set already.
        log.warn("This job has not properly been injected with bean named " + name + ".");
        return getApplicationContext().getBean(name);
    }

    /**
     * Returns the data object factory used to create domain objects.
     *
     * @return the data object factory
     */
    public DataObjectFactory getDataObjectFactory() {
        // Falls back to the "dataObjectFactory" bean only when no factory was injected, and caches
        // the result for later calls.
        if (this.dataObjectFactory == null) {
            this.dataObjectFactory = (DataObjectFactory) getBean("dataObjectFactory");
        }
        return this.dataObjectFactory;
    }

    protected StorableJob getStorableJob() {
        if (this.job == null) {
            if (log.isDebugEnabled()) {
                log.debug("Initializing StorableJob");
            }
            // The "storableJobId" entry is cast to Integer and unboxed, so a missing entry throws
            // NullPointerException here.
            int jobId = (Integer)this.jobExecContext.getJobDetail().getJobDataMap().get("storableJobId");
            this.job = (StorableJob) getStorableJobDao().getById(jobId);
            if (this.job == null) {
                // A stale id fails loudly instead of returning null to subclasses.
                throw new NullPointerException("StorableJob not found using id from detail data map");
            }
        }
        return this.job;
    }

    protected void setSaveJobResult(boolean saveJobResult) {
        this.saveJobResult = saveJobResult;
    }

    /**
     * Returns true if this job should write it's result status to the audit log.
     * Default returns false.
     *
     * @return true if this job should write it's result status to the audit log
     */
    protected boolean writeJobStatusToAuditLog() {
        return false;
    }

    /**
     * Returns the record type that should be used when written the result of this job to the
     * audit log.
     *
     * @return the record type
     */
    protected int getAuditRecordType() {
        return 0;
    }

    public void setStorableJobDao(StorableJobDao storableJobDao) {
        this.jobDao = storableJobDao;
    }

    public StorableJobDao getStorableJobDao() {
        if (this.jobDao == null) {
            this.jobDao = (StorableJobDao) getBean("storableJobDao");
        }
        return this.jobDao;
    }

    public LogRecordDao getLogRecordDao() {
        if (this.logRecordDao == null) {
            this.logRecordDao = (LogRecordDao) getBean("logRecordDao");
        }
        return this.logRecordDao;
    }

    private void updateJobStatus(Object result) throws DataAccessException {
        if (log.isDebugEnabled()) {
            log.debug("Job result: " + result);
        }
        // A null result gives a null string, an Exception gives its localized message, and
        // anything else gives its toString. For example, returning "5 removed" stores "5 removed",
        // while throwing an exception with message "disk full" stores "disk full".
        String resultString =
                (result != null) ? (result instanceof Exception) ? ((Exception) result).getLocalizedMessage() : result.toString()
                        : null;

        if (this.saveJobResult) {
            // On the first save the job is loaded through getStorableJob. If the job was already
            // loaded during the run, it is read again by id so the save starts from the stored row
            // rather than the in-memory copy.
            if (this.job == null) {
                this.job = getStorableJob();
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Re-loading job for updating");
                }
                this.job = ( StorableJob ) getStorableJobDao().getById(this.job.getId());
            }
            // A re-read can return null if the row is gone; the save is then skipped without an
            // error.
            if (this.job != null) {
                this.job.setLastStatus(resultString);
                this.job.setLastExecutionTime(this.startTime);
                this.job.setUpdateTime(new Date());

                if (log.isDebugEnabled()) {
                    log.debug("Saving: " + this.job);
                }
                getStorableJobDao().save(this.job);
            }
        }
        // An audit record is written only when StringUtil.defined accepts the text and the
        // subclass opts in by overriding writeJobStatusToAuditLog.
        if (StringUtil.defined(resultString) && writeJobStatusToAuditLog()) {
            LogRecord logRecord = getDataObjectFactory().createLogRecord();
            logRecord.setTime(new Date());
            logRecord.setMessage(resultString);
            logRecord.setType(getAuditRecordType());
            // Exceptions and ordinary results are given different levels.
            logRecord.setLevel((result instanceof Exception) ? 1 : 3);
            getLogRecordDao().save(logRecord);
        }
    }

    public PlatformTransactionManager getTransactionManager() {
        if (this.transactionManager == null) {
            this.transactionManager = (PlatformTransactionManager) getBean("transactionManager");
        }
        return transactionManager;
    }

    protected ApplianceConfiguration getApplianceConfiguration() throws ServiceException {
        // A successful load is cached. With no DAO injected, this returns null and tries again on
        // the next call.
        if (applianceConfig == null) {
            if (getSystemConfigurationDao() != null) {
                applianceConfig = getSystemConfigurationDao().getApplianceConfiguration();
            } else {
                getLogger().warn("System configuration not available as SystemConfigurationDao not available");
            }
        }
        return applianceConfig;
    }

    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    public void setDataObjectFactory(DataObjectFactory objectFactory) {
        this.dataObjectFactory = objectFactory;
    }

    public void setLogRecordDao(LogRecordDao recordDao) {
        this.logRecordDao = recordDao;
    }

    /**
     * Returns the frequency at which the job is scheduled to run in milliseconds.
     *
     * @return the peiod in ms
     */
    protected long getJobPeriodMs() {
        // Measures the gap between the next two fire times. For example, with a next fire at t and
        // a following one at t + 600000 ms, the result is 600000. This requires the trigger to
        // have at least two future fire times, and for irregular schedules it reports only that
        // one gap.
        Trigger trigger = getStorableJob().getSchedule();
        Date start = trigger.getFireTimeAfter(new Date());
        Date end = trigger.getFireTimeAfter(new Date(start.getTime() + 1));
        return end.getTime() - start.getTime();
    }

    /**
     * Returns true if all future runs of this job should be considered unscheduled if the {@link #executeImpl()} method
     * throws an exception.
     *
     * @return true if the job should be unscheduled if the {@link #executeImpl()} method throws an exception; false if
     *         the job should continue to be scheduled
     */
    public boolean doUnscheduleOnReturn() {
        // Defaults to false until a subclass calls setUnscheduleOnReturn(true).
        return unscheduleOnReturn;
    }

    /**
     * Sets whether this job execution should be unscheduled on error.
     *
     * @param unscheduleOnReturn true if the job should be unscheduled when the {@link #executeImpl()} method throws an
     *                           exception; false if it should remain scheduled
     */
    protected void setUnscheduleOnReturn(boolean unscheduleOnReturn) {
        this.unscheduleOnReturn = unscheduleOnReturn;
    }
}
