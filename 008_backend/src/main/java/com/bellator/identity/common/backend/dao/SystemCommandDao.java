package com.bellator.identity.common.backend.dao;

import java.io.File;
import java.io.Writer;

import org.springframework.dao.DataAccessException;

/**
 * Front end for issuing system commands.
 */
public interface SystemCommandDao extends DiskspaceDao {
    /**
     * The exit value that marks a successful command. Callers compare the int returned by
     * executeCommand against it.
     */
    int SUCCESS_ERROR_CODE = 0;

    /**
     * Execute an arbitrary command.
     * 
     * @param command
     *            The command to be executed using the native platform command
     *            language - Can be a <code>String</code> or a
     *            <code>String[]</code>.
     * @param output
     *            The <code>StringBuffer</code> to fill for standard output.
     * @param error
     *            The <code>StringBuffer</code> to fill for error stream.
     * @param wait
     *            Toggles the calling thread waiting for the process to finish.
     */
    int executeCommand(Object command, StringBuffer output, StringBuffer error,
                       boolean wait) throws DataAccessException;

    /**
     * Executes an arbitrary command with the given <code>String[]</code> command.
     * 
     * @param command
     *            - the command to execute
     * @param output
     *            The <code>Writer</code> to fill for the standard output
     * @param error
     *            The <code>Writer</code> to fill for the error stream
     * @param wait
     *            <code>true</code> if the calling thread should be blocked until
     *            the called process terminates.
     * @return - the exit value of the executed process
     * @throws DataAccessException
     *             if any unexpected error occurred.
     */
    int executeCommand(String[] command, Writer output, Writer error,
                       boolean wait) throws DataAccessException;

    /**
     * Executes an arbitrary command with the given <code>String[]</code> command
     * in the given working directory.
     * 
     * @param command
     *            - the command to execute
     * @param workingDir
     *            - the command working directory
     * @param output
     *            The <code>Writer</code> to fill for the standard output
     * @param error
     *            The <code>Writer</code> to fill for the error stream
     * @param wait
     *            <code>true</code> if the calling thread should be blocked until
     *            the called process terminates.
     * @return - the exit value of the executed process
     * @throws DataAccessException
     *             if any unexpected error occurred.
     */
    int executeCommand(String[] command, File workingDir, Writer output, Writer error,
                       boolean wait) throws DataAccessException;

    /**
     * Reboots the system.
     * 
     * @param delay
     *            - the delay before reboot, in seconds.
     * @throws DataAccessException
     *             if any unexpected error occurred.
     */
    void reboot(int delay) throws DataAccessException;

    /**
     * Restarts the specified service.
     * 
     * @param serviceName
     *            the name of the service to be restarted.
     */
    void restartService(String serviceName) throws DataAccessException;

    /**
     * Restarts the specified service with a timeout.
     * 
     * @param serviceName
     *            the name of the service to be restarted.
     * @param timeoutInSecs
     *            the number of seconds to wait for before terminating the
     *            operation.
     */
    void restartService(String serviceName, int timeoutInSecs) throws DataAccessException;

    /**
     * Starts the specified service.
     * 
     * @param serviceName
     *            the name of the service to be started.
     */
    void startService(String serviceName) throws DataAccessException;

    /**
     * Stops the specified service.
     * 
     * @param serviceName
     *            the name of the service to be stopped.
     */
    void stopService(String serviceName) throws DataAccessException;

    /**
     * Sends a custom command to a service.
     * 
     * @param serviceName
     *            the name of the service to receive the command.
     * @param command
     *            the command to be sent to the service.
     */
    void customServiceCommand(String serviceName, String command) throws DataAccessException;

    /**
     * allows a quick audit of installed package on the appliance.
     */
    boolean isPackageInstalled(String serviceName) throws DataAccessException;
}
