/*
 * Runs the local last step of appliance activation as a SOAP endpoint, with setters supplying
 * paths, a command DAO, a filesystem DAO and reboot settings. finishActivation first deletes the
 * activation certificate; only when that file was present does it also clear the UID cache and
 * restart the configured service. It then records the hub and database addresses through an
 * external configuration command, touches the console status file and, if enabled, reboots now or
 * after a delay. All collaborators must be set before a call, and the method keeps no state
 * between calls.
 */
package com.bellator.identity.common.backend.server;

import com.bellator.common.logging.LoggingObject;
import com.bellator.identity.common.backend.dao.FilesystemDao;
import com.bellator.identity.common.backend.dao.SystemCommandDao;
import com.bellator.identity.common.backend.service.ActivationCommandService;
import com.bellator.identity.common.backend.startup.SetSoftwareVersionStartupAction;

import java.io.File;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;

@WebService(
        endpointInterface = "com.bellator.identity.common.backend.service.ActivationCommandService",
        serviceName = "ActivationCommandService",
        portName = "ActivationCommandService"
)
@SOAPBinding(
        style = SOAPBinding.Style.DOCUMENT, 
        use = SOAPBinding.Use.LITERAL, 
        parameterStyle = SOAPBinding.ParameterStyle.BARE
)
public class ActivationCommandServiceImpl extends LoggingObject implements ActivationCommandService {
    /**
     * Checked and deleted at the start of finishActivation; whether it exists decides if the UID
     * cache is removed and the service restarted.
     */
    private String certificatePath;
    private String uidCachePath;
    private SystemCommandDao systemCommandDao;
    private FilesystemDao filesystemDao;
    
    private String grdServiceName;
    private String grdServiceRestartCommand;
    /**
     * Only the modification time of this file is changed; a null path skips that step.
     */
    private String consoleStatusFilePath;
    /**
     * When true, finishActivation always ends in a reboot, deferred only if an executor is set and
     * delayRebootMs is positive.
     */
    private boolean rebootOnActivation;
    private ScheduledExecutorService scheduledExecutorService;
    /**
     * Zero or a negative value means reboot at once, inside the finishActivation call.
     */
    private long delayRebootMs;
    private SetSoftwareVersionStartupAction setSoftwareVersionStartupAction;
    public SetSoftwareVersionStartupAction getSetSoftwareVersionStartupAction() {
        return setSoftwareVersionStartupAction;
    }

    public void setSetSoftwareVersionStartupAction(
            SetSoftwareVersionStartupAction setSoftwareVersionStartupAction) {
        this.setSoftwareVersionStartupAction = setSoftwareVersionStartupAction;
    }

    public ScheduledExecutorService getScheduledExecutorService() {
        return scheduledExecutorService;
    }

    public void setScheduledExecutorService(ScheduledExecutorService scheduledExecutorService) {
        this.scheduledExecutorService = scheduledExecutorService;
    }

    private long getDelayRebootMs() {
        return delayRebootMs;
    }

    public void setDelayRebootMs(long delayRebootMs) {
        this.delayRebootMs = delayRebootMs;
    }

    public boolean isRebootOnActivation() {
        return rebootOnActivation;
    }

    public void setRebootOnActivation(boolean rebootOnActivation) {
        this.rebootOnActivation = rebootOnActivation;
    }

    public String getConsoleStatusFilePath() {
        return consoleStatusFilePath;
    }

    public void setConsoleStatusFilePath(String consoleStatusFilePath) {
        this.consoleStatusFilePath = consoleStatusFilePath;
    }

    public String getGrdServiceRestartCommand() {
        return grdServiceRestartCommand;
    }

    public void setGrdServiceRestartCommand(String grdServiceRestartCommand) {
        this.grdServiceRestartCommand = grdServiceRestartCommand;
    }

    public String getGrdServiceName() {
        return grdServiceName;
    }

    public void setGrdServiceName(String grdServiceName) {
        this.grdServiceName = grdServiceName;
    }

    public FilesystemDao getFilesystemDao() {
        return filesystemDao;
    }

    public void setFilesystemDao(FilesystemDao filesystemDao) {
        this.filesystemDao = filesystemDao;
    }

    @Override
    public void finishActivation(final String hubIpOrName, final String dbIpOrName) throws DataAccessException {
        //Remove the certificate left for activation
        if (getFilesystemDao().exists(getCertificatePath())) {
            // Cache removal and service restart happen only on this branch, so a repeat call after
            // the certificate is gone skips both.
            getFilesystemDao().delete(getCertificatePath());
            //Remove UID cache
            if (getFilesystemDao().exists(getUidCachePath())) {
                getFilesystemDao().delete(getUidCachePath());
            }
            
            //Restart the GRD service
            systemCommandDao.customServiceCommand(
                    getGrdServiceName(),
                    getGrdServiceRestartCommand()
            );
        }
        
        // out and err collect the command's standard output and error for the debug message only;
        // the return code rv is logged but never checked.
        StringBuffer out = new StringBuffer();
        StringBuffer err = new StringBuffer();
        if (StringUtils.isNotEmpty(hubIpOrName)) {
            int rv = getSystemCommandDao().executeCommand(
                    new String[] {"/opt/tnt/bin/tntdbconf", "SOFTWARE_UPDATE_SITE", "https://" + hubIpOrName + "/upgrades/latest"}, 
                    out, 
                    err,
                    true
            );
            
            if (isDebugEnabled()) {
                debug("Software-update set returned " + rv + ", out: " + out + ", err: " + err);
            }
        }
        
        // Fresh buffers keep the first command's output out of the database command's debug line.
        out = new StringBuffer();
        err = new StringBuffer();
        // A null or empty dbIpOrName leaves the PGHOST setting alone; otherwise the name is passed
        // as given.
        if (StringUtils.isNotEmpty(dbIpOrName)) {
            int rv = getSystemCommandDao().executeCommand(
                    new String[] {"/opt/tnt/bin/tntdbconf", "PGHOST", dbIpOrName}, 
                    out, 
                    err,
                    true
            );
            
            if (isDebugEnabled()) {
                debug("DB set returned " + rv + ", out: " + out + ", err: " + err);
            }
        }
        
        //Write status
        if (getConsoleStatusFilePath() != null) {            
            // setLastModified returns false instead of throwing when the file is missing, and that
            // result is not looked at.
            new File(getConsoleStatusFilePath()).setLastModified(System.currentTimeMillis());
        }
        
        //Restart?
        if (isRebootOnActivation()) {
            // Example: with an executor and a delay of 5000 the task runs five seconds later and
            // finishActivation returns first; with a delay of 0 or no executor the reboot is
            // requested inline.
            if (getScheduledExecutorService() != null && getDelayRebootMs() > 0l) {
                getScheduledExecutorService().schedule(new Runnable() { 
                    @Override
                    public void run() {
                        // The software-version action runs only on this delayed path, before the
                        // reboot; any exception is logged as a warning so the reboot still
                        // follows.
                        if (getSetSoftwareVersionStartupAction() != null) {
                            try {
                                getSetSoftwareVersionStartupAction().onStartup();
                            } catch (Exception e) {
                                warn("Failed to notify of software version on activation", e);
                            }
                        }

                        getSystemCommandDao().reboot(0);
                    }
                }, getDelayRebootMs(), TimeUnit.MILLISECONDS);
            } else {
                // Immediate path: no software-version notification is sent before the reboot.
                getSystemCommandDao().reboot(0);
            }
        }
    }

    public String getCertificatePath() {
        return certificatePath;
    }

    public void setCertificatePath(String certificatePath) {
        this.certificatePath = certificatePath;
    }

    public SystemCommandDao getSystemCommandDao() {
        return systemCommandDao;
    }

    public void setSystemCommandDao(SystemCommandDao systemCommandDao) {
        this.systemCommandDao = systemCommandDao;
    }

    public String getUidCachePath() {
        return uidCachePath;
    }

    public void setUidCachePath(String uidCachePath) {
        this.uidCachePath = uidCachePath;
    }

}
