/*
 * At startup, copies the software version read from the system configuration onto the gateway
 * flagged as the system object, all inside one transaction. onStartup gets that gateway's SID from
 * getSid, reloads the gateway by SID and compares the two versions. A version stored for the first
 * time is simply saved. A change to a version that was already set also clears user status flag 2
 * through resetEulas and saves an upgrade log record. The DAOs, the data object factory and the
 * transaction manager must all be injected through the setters before onStartup runs.
 */
package com.bellator.identity.imanager.backend.startup;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.backend.dao.SystemConfigurationDao;
import com.bellator.identity.common.backend.startup.StartupAction;
import com.bellator.identity.common.data.DataObjectFactory;
import com.bellator.identity.common.data.Gateway;
import com.bellator.identity.common.data.LogRecord;
import com.bellator.identity.imanager.backend.dao.data.GatewayDao;
import com.bellator.identity.imanager.backend.dao.data.LogRecordDao;
import com.bellator.identity.imanager.backend.dao.data.UserDao;

import java.util.Date;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * <p>
 * Reads the software version from the system configuration and stores it on the system Gateway. When an
 * existing version changes, the EULA status of all users is reset and an upgrade log record is written.
 * </p>
 */
public class SetManagerSoftwareVersionStartupAction extends LoggingObject implements StartupAction {
    private SystemConfigurationDao systemConfigurationDao;

    private GatewayDao<Gateway> gatewayDao;

    private LogRecordDao logRecordDao;

    private UserDao userDao;

    private DataObjectFactory dataObjectFactory;

    private PlatformTransactionManager transactionManager;

    public DataObjectFactory getDataObjectFactory() {
        return dataObjectFactory;
    }

    public void setDataObjectFactory(DataObjectFactory dataObjectFactory) {
        this.dataObjectFactory = dataObjectFactory;
    }

    public LogRecordDao getLogRecordDao() {
        return logRecordDao;
    }

    public void setLogRecordDao(LogRecordDao logRecordDao) {
        this.logRecordDao = logRecordDao;
    }

    public PlatformTransactionManager getTransactionManager() {
        return transactionManager;
    }

    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

    /**
     * Scans every gateway and returns the SID of the first one flagged as a system object. If
     * there is none, it throws IllegalStateException, which the outer catch in onStartup logs, so
     * no version is written.
     */
    private int getSid() {
        for ( Gateway gw : getGatewayDao().getAll()) {
            if(gw.isSystemObject()) {
                return gw.getSid();
            }
        }
        throw new IllegalStateException("Could not find Gateway with system_object = true");
    }

    @Override
    public void onStartup() throws Exception {
        // Any failure, including a missing system gateway, is logged and swallowed so that startup
        // carries on. A runtime exception from the callback makes the TransactionTemplate roll
        // back, so the gateway save, the status reset and the log record are committed together or
        // not at all.
        try {
            TransactionTemplate tt = new TransactionTemplate(getTransactionManager());
            tt.execute(new TransactionCallbackWithoutResult() {
                @Override
                protected void doInTransactionWithoutResult(TransactionStatus status) {
                    if (isTraceEnabled()) {
                        trace("Setting I-Manager software version");
                    }

                    String version = getSystemConfigurationDao().getVersion();
                    if (version != null) {
                        if (isTraceEnabled()) {
                            trace("Version is: " + version);
                        }
                        int sid = getSid();
                        if (isTraceEnabled()) {
                            trace("Manager SID is: " + sid);
                        }
                        Gateway gw = getGatewayDao().getBySid(sid);
                        if (gw != null) {
                            // Captured before the setter below overwrites the stored value. An
                            // undefined stored version is treated as a first setting, which saves
                            // the version without resetting users or logging an upgrade.
                            final boolean isNew = !StringUtil.defined(gw.getSoftwareVersion());
                            // Example: stored "2.1" with configured "2.2" saves "2.2", resets user
                            // status and logs the gateway name followed by "upgraded to version
                            // 2.2". An undefined stored value with configured "2.2" only saves.
                            // Equal values write only a debug message.
                            if (!StringUtil.equals(gw.getSoftwareVersion(), version)) {
                                gw.setSoftwareVersion(version);
                                getGatewayDao().save(gw);
                                if ( !isNew ) {
                                    resetEulas();
                                    LogRecord logRecord = getDataObjectFactory().createLogRecord();
                                    logRecord.setLevel(3);
                                    logRecord.setTime(new java.util.Date());
                                    logRecord.setMessage(gw.getName() + " upgraded to version " + version);
                                    logRecord.setType(0);
                                    getLogRecordDao().save(logRecord);
                                }
                            }
                            else {
                                if (isDebugEnabled()) {
                                    debug("Version is " + version + ", was " + gw.getSoftwareVersion() + ", no change");
                                }
                            }
                        }
                        else {
                            warn("No gateway found for SID: " + sid);
                        }
                    }
                    else {
                        warn("Software version could not be read");
                    }
                }
            });
        }
        catch (Exception ioe) {
            error("Failed to set version", ioe);
        }
    }

    /**
     * Clears status flag 2 on users through the user DAO, within the caller's transaction. It is
     * called only when a previously set version changes.
     */
    private void resetEulas() {
        if ( isTraceEnabled() ) trace("Resetting eula status on upgrade");
        // 2 is the EULA status flag
        getUserDao().clearStatus(2);
    }

    public SystemConfigurationDao getSystemConfigurationDao() {
        return systemConfigurationDao;
    }

    public void setSystemConfigurationDao(SystemConfigurationDao systemConfigurationDao) {
        this.systemConfigurationDao = systemConfigurationDao;
    }
    
    public GatewayDao<Gateway> getGatewayDao() {
        return gatewayDao;
    }
    
    public void setGatewayDao(GatewayDao<Gateway> gatewayDao) {
        this.gatewayDao = gatewayDao;
    }
}
