/*
 * Runs system service and package commands through the inherited executeCommand. Start, stop and
 * custom commands become a "service <name> <command>" line that runs at once. Any non-zero exit
 * status is turned into DataAccessResourceFailureException by executeWithErrorCheck. A restart is
 * instead written to a temporary script, which is queued with at to run after the given number of
 * minutes. Package presence is checked with rpm -q.
 */
package com.bellator.identity.common.backend.dao.impl.unix.linux.rhel;

import com.bellator.common.util.FileUtil;
import com.bellator.identity.common.backend.dao.impl.unix.linux.AbstractLinuxSystemCommandDaoImpl;

import java.io.File;
import java.io.IOException;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;

public class RHELSystemCommandDaoImpl extends AbstractLinuxSystemCommandDaoImpl {

    private static final String SERVICE_TOKEN="%service%";
    private static final String FILE_TOKEN="%file%";
    private static final String COMMAND_TOKEN="%command%";
    private static final String COMMAND_TEMPLATE="service "+SERVICE_TOKEN+" "+COMMAND_TOKEN;
    /**
     * %TIMEWAIT% is the delay in minutes, filled in from restartService's wait argument.
     */
    private static final String AT_COMMAND_TEMPLATE="at -f "+FILE_TOKEN+" now +%TIMEWAIT% minute";

    protected void executeWithErrorCheck(String command, String errorMessage) throws DataAccessException {
        StringBuffer strbf = new StringBuffer();
        // The buffer handed to executeCommand supplies the text appended to the error message;
        // only the exit status decides whether the call fails.
        int rv = executeCommand(command, null, strbf, true);
        if(rv != 0) {
            throw new DataAccessResourceFailureException(errorMessage+": "+strbf.toString());
        }
    }

    @Override
    public void customServiceCommand(String serviceName, String command) throws DataAccessException {
        if(isDebugEnabled()) { debug("Performing command "+command+" on service: " + serviceName); }
        executeWithErrorCheck(COMMAND_TEMPLATE.replaceAll(SERVICE_TOKEN, serviceName).replaceAll(COMMAND_TOKEN, command), "Failed to start service " + serviceName);
    }

    @Override
    public void startService(String serviceName) throws DataAccessException {
        if(isDebugEnabled()) { debug("Starting service: " + serviceName); }
        customServiceCommand(serviceName, "start");
    }

    @Override
    public void stopService(String serviceName) throws DataAccessException {
        if(isDebugEnabled()) { debug("Stopping service: " + serviceName); }
        customServiceCommand(serviceName, "stop");
    }

    @Override
    public void restartService(String serviceName, int wait) throws DataAccessException {
        if(isDebugEnabled()) { debug("Restarting service: " + serviceName + " in "+wait+" minute(s)"); }

        try {
            // The restart is scheduled through "at"; the script removes itself afterwards
            File tempfile = File.createTempFile("restart", ".tmp");
            // Both the service name and the script path are single-quoted for the shell. Example:
            // the name my'svc gives the script line service 'my'\''svc' restart;rm -f '<temp
            // path>'.
            String command=COMMAND_TEMPLATE.replace(SERVICE_TOKEN, shellQuote(serviceName)).replace(COMMAND_TOKEN, "restart")+";rm -f "+shellQuote(tempfile.getAbsolutePath());
            FileUtil.writeFile(tempfile, command.getBytes());
            // With wait 5 this runs at -f <temp path> now +5 minute, so only the scheduling can
            // fail here, not the restart itself.
            executeWithErrorCheck(AT_COMMAND_TEMPLATE.replaceAll(FILE_TOKEN, tempfile.getAbsolutePath()).replaceAll("%TIMEWAIT%", Integer.toString(wait)), "Failed to restart service " + serviceName);
        } catch(IOException ioe) {
            throw new DataAccessResourceFailureException("Failed to create temp file for service restart", ioe);
        }
    }

    private static String shellQuote(String value) {
        // Each embedded quote becomes '\'' (close the quote, add an escaped quote, reopen), so the
        // shell reads the whole value literally.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    @Override
    public boolean isPackageInstalled(String packageName) throws DataAccessException {
        // rpm -q exits with status 0 only when the package is installed; its output is not
        // collected.
        return executeCommand("rpm -q "+packageName, null, null, true) == 0;
    }
}
