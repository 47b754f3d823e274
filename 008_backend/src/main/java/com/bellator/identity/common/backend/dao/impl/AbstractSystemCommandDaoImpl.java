/*
 * Base implementation of the command-running part of SystemCommandDao; services, reboot, disk
 * space and package queries are left to subclasses. Each command goes to
 * RuntimeUtil.executeCommand, and any IOException or InterruptedException is rethrown as
 * DataAccessResourceFailureException with the cause attached. The StringBuffer variant hands
 * RuntimeUtil the configured executor service, while the Writer variants pass null in that
 * position. Restarting a service is built from the subclass's own stop and start calls.
 */
package com.bellator.identity.common.backend.dao.impl;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.RuntimeUtil;
import com.bellator.identity.common.backend.dao.SystemCommandDao;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;

/**
 * Front end for issuing system commands.
 */
public abstract class AbstractSystemCommandDaoImpl extends LoggingObject
        implements SystemCommandDao {
    private static final String EXECUTION_FAILURE_MSG = "Failed to execute command: ";
    /**
     * Token used to determine the TIME_WAIT for services.
     */
    protected static final String TIMEWAIT_TOKEN = "%TIMEWAIT%"; 
   
    /**
     * Only the StringBuffer variant passes this executor to RuntimeUtil; it stays null until
     * setExecutorService is called.
     */
    private ExecutorService executorService;

    /**
     * @return the executorService
     */
    public ExecutorService getExecutorService() {
        return executorService;
    }

    /**
     * @param executorService
     *            the executorService to set
     */
    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }

    @Override
    public int executeCommand(Object command, StringBuffer output,
            StringBuffer error, boolean processtype)
            throws DataAccessException {
        // Only a String or a String[] is accepted. Anything else, null included, fails here before
        // any process is started.
        if (!(command instanceof String[]) && !(command instanceof String)) {
            throw new DataAccessResourceFailureException(
                    "Command not of proper type");
        }

        if (isTraceEnabled()) {
            // Arrays.toString makes a String[] readable in the trace, so it shows as [ls, -l]
            // rather than as an array identity string.
            trace("Executing system command: " + 
                    ((command instanceof String[]) ?
                            Arrays.toString((String[]) command) : (String)command));
        }
        
        int exitValue = 0;
        try {
            // Each branch casts the command so that the matching RuntimeUtil overload is chosen.
            if (command instanceof String) {
                exitValue = RuntimeUtil.executeCommand((String) command, null,
                        output, error, processtype, getExecutorService());
            } else {
                exitValue = RuntimeUtil.executeCommand((String[]) command,
                        null, output, error, processtype, getExecutorService());
            }
        } catch (IOException e) {
            // Both checked failures are wrapped with their cause kept, so callers handle a single
            // unchecked Spring exception type.
            throw new DataAccessResourceFailureException(
                    EXECUTION_FAILURE_MSG + command, e);
        } catch (InterruptedException e) {
            throw new DataAccessResourceFailureException(
                    EXECUTION_FAILURE_MSG + command, e);
        }
        if (isTraceEnabled()) {
            trace("Exit value is {}", Integer.valueOf(exitValue));
        }
        return exitValue;
    }

    @Override
    public int executeCommand(String[] command, Writer output, Writer error,
            boolean processtype) throws DataAccessException {
        // Delegates to the overload below with workingDir set to null.
        return executeCommand(command, null, output, error, processtype);
    }

    @Override
    public int executeCommand(String[] command, File workingDir,
            Writer output, Writer error,
            boolean processtype) throws DataAccessException {
        // Because command is declared String[], this check fails only for null, which is rejected
        // before tracing or execution.
        if (!(command instanceof String[])) {
            throw new DataAccessResourceFailureException(
                    "Command not of proper type");
        }

        if (isTraceEnabled()) {
            trace("Executing system command: " + Arrays.toString(command));
        }
        
        int exitValue = 0;

        try {
            // Unlike the StringBuffer variant, no executor service is passed here, and the exit
            // value is not traced afterwards.
            exitValue = RuntimeUtil.executeCommand((String[]) command, null,
                    workingDir, output, error, processtype, null);
        } catch (IOException e) {
            throw new DataAccessResourceFailureException(
                    EXECUTION_FAILURE_MSG + command, e);
        } catch (InterruptedException e) {
            throw new DataAccessResourceFailureException(
                    EXECUTION_FAILURE_MSG + command, e);
        }
        return exitValue;
    }

    @Override
    public void restartService(String serviceName)
            throws DataAccessException {
        // Stop runs first; if it throws, start is never reached.
        stopService(serviceName);
        startService(serviceName);
    }

}
