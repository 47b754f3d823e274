/*
 * Shared base for configuration services. It decides by reflection whether an object is tied to a
 * scheduled job, asks the scheduler to reload its jobs through the event bus, finds the user of
 * the current service context, and writes audit log records for object changes. Its collaborators
 * (job and log record DAOs, data object factory, service context holder) are injected through
 * setters and stay null until set. getCurrentUser tolerates a missing context holder, and
 * auditObjectChange tolerates a missing log record DAO.
 */
package com.bellator.identity.imanager.backend.server;

import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.data.AbstractObject;
import com.bellator.identity.common.data.AuditableDataObject;
import com.bellator.identity.common.data.DataObjectFactory;
import com.bellator.identity.common.data.LogRecord;
import com.bellator.identity.common.data.ServiceContext;
import com.bellator.identity.common.data.ServiceContextHolder;
import com.bellator.identity.common.data.StorableJob;
import com.bellator.identity.common.data.User;
import com.bellator.identity.imanager.backend.dao.data.LogRecordDao;
import com.bellator.identity.imanager.backend.dao.data.StorableJobDao;
import com.bellator.identity.imanager.backend.event.SchedulerReloadJobsEvent;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bushe.swing.event.EventBus;

public class AbstractConfigurationServiceImpl extends AbstractObject {
    protected static final String AUDIT_CREATED_FORMAT_KEY = "DataObjectConfigurationServiceImpl.Audit.Created.Format";
    protected static final String AUDIT_UPDATED_FORMAT_KEY = "DataObjectConfigurationServiceImpl.Audit.Updated.Format";
    protected static final String AUDIT_DELETED_FORMAT_KEY = "DataObjectConfigurationServiceImpl.Audit.Deleted.Format";
    /**
     * Per-class memo of hasJobAssociation results, so the reflective scan runs at most once for
     * each concrete class.
     */
    private Map<Class, Boolean> objJobAssocationMap = new HashMap<Class, Boolean>();
    private StorableJobDao jobDao;
    private LogRecordDao logRecordDao;
    private DataObjectFactory dataObjectFactory;
    private ServiceContextHolder serviceContextHolder;

    public AbstractConfigurationServiceImpl() {
    }

    /**
     * True for any StorableJob. Otherwise true when the object's class has a public method,
     * inherited ones included, returning StorableJob or a subtype. For example, a class with a
     * public getter returning a StorableJob subclass yields true, and that answer is remembered
     * for the class. obj must not be null, since its class is read.
     */
    protected boolean hasJobAssociation(Object obj) throws ServiceException {
        boolean hasJobAssocation = false;

        if (obj instanceof StorableJob) {
            hasJobAssocation = true;
        }
        else if (objJobAssocationMap.containsKey(obj.getClass())) {
            hasJobAssocation = objJobAssocationMap.get(obj.getClass());
        }
        else {
            Method methods[] = obj.getClass().getMethods();
            // Stops scanning at the first matching return type.
            for (int i = 0; i < methods.length && !hasJobAssocation; i++) {
                if (StorableJob.class.isAssignableFrom(methods[i].getReturnType())) {
                    hasJobAssocation = true;
                }
            }

            objJobAssocationMap.put(obj.getClass(), hasJobAssocation);
        }

        return hasJobAssocation;
    }

    protected void reloadScheduledJobs() throws ServiceException {
        if (getLog().isDebugEnabled()) {
            getLog().debug("Reloading scheduled jobs");
        }

        // This method only publishes the event with this service as its source; the reload itself
        // is done by whichever subscriber handles SchedulerReloadJobsEvent.
        EventBus.publish(new SchedulerReloadJobsEvent(this));
    }

    /**
     * Returns null when no holder is set, no context is bound, or the context carries no user.
     */
    protected User getCurrentUser() {
        User user = null;

        if (getServiceContextHolder() != null) {
            ServiceContext serviceContext = getServiceContextHolder().getServiceContext();

            if (serviceContext != null && serviceContext.getUser() != null) {
                user = serviceContext.getUser();
            }
        }

        return user;
    }

    /**
     * Writes a record only when the object asks for change logging and returns a message that
     * StringUtil.defined accepts. That message fills argument {0} of messageFormat; for example,
     * format "Created {0}" with message "group sales" gives "Created group sales". In every other
     * case only a warning is logged. A data object factory must be set whenever a record is
     * written.
     */
    protected void auditObjectChange(String messageFormat, AuditableDataObject ado) {
        if (getLogRecordDao() == null) {
            getLog().error("No LogRecordDao defined.  Cannot log audit message");
            return;
        }

        String auditMsg = ado.getAuditMessage();

        if (ado.doLogChanges() && StringUtil.defined(auditMsg)) {
            LogRecord lr = getDataObjectFactory().createLogRecord();
            lr.setTime(new Date());
            lr.setLevel(3);
            lr.setType(1);
            lr.setMessage(MessageFormat.format(messageFormat, auditMsg));
            // The user stays null when no service context user is available.
            lr.setUser(getCurrentUser());
            getLogRecordDao().save(lr);
        }
        else {
            getLog().warn("No audit message returned for auditable object: " + ado + ", format: " + messageFormat);
        }

    }

    public StorableJobDao getJobDao() {
        return jobDao;
    }

    public void setJobDao(StorableJobDao jobDao) {
        this.jobDao = jobDao;
    }

    public LogRecordDao getLogRecordDao() {
        return logRecordDao;
    }

    public void setLogRecordDao(LogRecordDao logRecordDao) {
        this.logRecordDao = logRecordDao;
    }

    public DataObjectFactory getDataObjectFactory() {
        return dataObjectFactory;
    }

    public void setDataObjectFactory(DataObjectFactory dataObjectFactory) {
        this.dataObjectFactory = dataObjectFactory;
    }

    public ServiceContextHolder getServiceContextHolder() {
        return serviceContextHolder;
    }

    public void setServiceContextHolder(ServiceContextHolder serviceContextHolder) {
        this.serviceContextHolder = serviceContextHolder;
    }
}
