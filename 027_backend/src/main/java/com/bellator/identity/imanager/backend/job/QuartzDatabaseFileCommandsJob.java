/*
 * Runs a file of database commands as a scheduled job. executeImpl reads the file name and an
 * optional superuser flag from the stored job's attributes. It then executes the whole file
 * content through a JdbcTemplate, inside a TransactionTemplate that suspends any active
 * transaction. Both data sources must be set through the setters before execution, and the flag
 * chooses which one the statements use.
 */
package com.bellator.identity.imanager.backend.job;

import com.bellator.common.util.FileUtil;

import java.io.IOException;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Runs the database commands contained in a file against a datasource. The whole file content is passed
 * to the datasource as a single statement string.
 *
 * The following properties can be supplied. Command filename is required, others are optional:
 * <br>CommandFilename - required file containing database commands
 * <br>RequiresSuperuser - optional 'true' or 'false'. 'true' will run the command using the super user DS
 */
public class QuartzDatabaseFileCommandsJob extends AbstractQuartzStorableJobExecutionAction {
    /**
     * Attribute key whose value is the path passed to FileUtil.readFile; if it is absent,
     * executeImpl throws IllegalStateException.
     */
    public static final String COMMAND_FILENAME_PROPERTY_KEY = "CommandFilename";
    /**
     * Parsed with Boolean.valueOf, so "true" or "TRUE" selects the superuser data source, while
     * "yes", "1" or an absent value selects the ordinary one.
     */
    public static final String REQUIRES_SUPERUSER_PROPERTY_KEY = "RequiresSuperuser";
    private DataSource dataSource;
    private DataSource superUserDataSource;

    protected Object executeImpl() throws Exception {
        boolean executed = false;

        // Both data sources are required even when only one will be used, and this check comes
        // before any attribute is read.
        if (dataSource != null && superUserDataSource != null) {
            final String commandFile = getStorableJob() != null && getStorableJob().getAttributes() != null ?
                    (String) getStorableJob().getAttributes().get(COMMAND_FILENAME_PROPERTY_KEY) : null;
            if (commandFile != null) {
                final String reqSupUserStr = (String) getStorableJob().getAttributes().get(REQUIRES_SUPERUSER_PROPERTY_KEY);
                if (getLogger().isTraceEnabled())
                    getLogger().trace("Executing commands from file: " + commandFile);
                final TransactionTemplate tt = new TransactionTemplate(getTransactionManager(),
                        new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_NOT_SUPPORTED));
                tt.execute(new TransactionCallback() {
                    @Override
                    public Object doInTransaction(TransactionStatus status) {
                        try {
                            new JdbcTemplate(reqSupUserStr != null && Boolean.valueOf(reqSupUserStr) ?
                                            getSuperUserDataSource() : getDataSource()).
                                    execute(new String(FileUtil.readFile(commandFile)));
                        } catch (IOException e) {
                            // The callback cannot throw checked exceptions, so a read failure is
                            // rethrown as an unchecked Spring data access exception and propagates
                            // out of tt.execute.
                            throw new DataAccessResourceFailureException("Failed to read database commands file", e);
                        }
                        return null;
                    }
                });
                // Reached only when the statements ran without an exception, so a completed run
                // always returns Boolean true.
                executed = true;
                return executed;
            } else {
                throw new IllegalStateException("Command filename not defined");
            }

        } else {
            throw new IllegalStateException("JDBC template or transaction manager not defined");
        }
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public DataSource getSuperUserDataSource() {
        return superUserDataSource;
    }

    public void setSuperUserDataSource(DataSource superUserDataSource) {
        this.superUserDataSource = superUserDataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }
}
