/*
 * Adds database access to the license DAO through a JdbcTemplate built from the injected
 * DataSource. clearLicenseViolations resets three counters kept as keys in the hstore options
 * column of tnt_config.globaloptions. getLicenseConcurrencyStatus runs four queries and puts their
 * results into one LicenseConcurrencyStatus: the recent active-user peak, daily peaks over the
 * last seven local-time days, the stored violation counters, and the number of unacknowledged
 * login violations. setDataSource has to be called before either query method, because it is what
 * creates the template.
 */
package com.bellator.identity.imanager.backend.dao.impl;

import com.bellator.identity.common.data.License;
import com.bellator.identity.common.data.LicenseConcurrencyStatus;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.transaction.PlatformTransactionManager;

public abstract class AbstractJdbcLicenseDaoImpl<T>
    extends AbstractLicenseDaoImpl<T>
{
    /**
     * Only stored and exposed here; no method in this class uses it.
     */
    private PlatformTransactionManager transactionManager;
    private DataSource dataSource;
    private JdbcTemplate jdbcTemplate;

    @Override
    protected void fillLicense(License
        license)
    {
        // Pure pass-through; filling behaviour is all in the base class.
        super.fillLicense(license);
    }

    public PlatformTransactionManager getTransactionManager()
    {
        return transactionManager;
    }

    public void setTransactionManager(
        PlatformTransactionManager transactionManager)
    {
        this.transactionManager = transactionManager;
    }

    public DataSource getDataSource()
    {
        return dataSource;
    }

    public void setDataSource(
        DataSource dataSource)
    {
        this.dataSource = dataSource;

        // Rebuilds the template on each call; passing null leaves no template.
        this.jdbcTemplate = dataSource != null ? new JdbcTemplate(dataSource) : null;
    }

    @Override
    protected void clearLicenseViolations()
            throws DataAccessException
    {
        // The hstore || operator replaces only these three keys and keeps the other options. With
        // no WHERE clause, every row is updated. The values are stored as '0' strings, which
        // getLicenseConcurrencyStatus later reads with Integer.parseInt.
        jdbcTemplate.update("update tnt_config.globaloptions set options = " +
                                "options " +
                                "|| hstore('concurrentLicenseViolationStage', '0') " +
                                "|| hstore('concurrentLicenseViolationDays', '0') " +
                                "|| hstore('concurrentLicenseValidDays', '0');");
    }

    @Override
    public LicenseConcurrencyStatus getLicenseConcurrencyStatus()
            throws DataAccessException
    {
        final LicenseConcurrencyStatus lcs = new LicenseConcurrencyStatus();
        final String timeZone = getSystemConfigurationDao().getTimeZone();
        // the time zone is embedded in a SQL string literal, so quotes are doubled
        final String localTz = timeZone != null ? timeZone.replace("'", "''") : null;

        // Takes the larger of the two newest hourly rows, for example 12 and 15 give 15; with no
        // rows, coalesce gives 0.
        lcs.setActiveUsersRecent(jdbcTemplate.queryForInt(
                "select coalesce(max(iq.activeusers), 0) as activeusers " +
                "from (select activeusers from tnt_audit.activeusers " +
                "order by hour desc limit 2) as iq;"));

        // Groups the hourly rows into days in the configured zone, keeps each day's peak, limits
        // to the newest seven days, and then averages them and takes the minimum and maximum. For
        // example, peaks 10, 20 and 30 give 20, 10 and 30. An aggregate query returns one row, so
        // processRow runs once.
        jdbcTemplate.query(
                "select coalesce(avg(iq.max), 0) as avg_active_users, " +
                       "coalesce(min(iq.max), 0) as min_active_users, " +
                       "coalesce(max(iq.max), 0) as max_active_users from " +
                "(select date_trunc('day', hour::timestamptz at time zone '" +
                        localTz + "'), " +
                        "max(activeusers) from tnt_audit.activeusers group by date_trunc('day', " +
                        "hour::timestamptz at time zone '" + localTz + "')" +
                " order by date_trunc desc limit 7) as iq;",
                new RowCallbackHandler()
                {
                    public void processRow(
                        ResultSet resultSet)
                            throws SQLException
                    {
                        lcs.setActiveUsers7DayAverage(resultSet.getFloat(1));
                        lcs.setActiveUsers7DayMin(resultSet.getInt(2));
                        lcs.setActiveUsers7DayMax(resultSet.getInt(3));
                    }
                });

        jdbcTemplate.query("select options from tnt_config.globaloptions",
                new RowCallbackHandler()
                {
                    public void processRow(
                        ResultSet resultSet)
                            throws SQLException
                    {
                        @SuppressWarnings("unchecked")
                        Map<String, String> options =
                            (Map<String, String>)resultSet.getObject("options");

                        // Each key must hold an integer string; a missing key gives null, which
                        // makes parseInt throw NumberFormatException.
                        lcs.setViolationStage(Integer.parseInt(
                                options.get("concurrentLicenseViolationStage")));
                        lcs.setViolationDays(Integer.parseInt(
                                options.get("concurrentLicenseViolationDays")));
                        // Total days is violation days plus valid days, for example 3 + 4 = 7.
                        lcs.setTotalDays(lcs.getViolationDays() +
                                Integer.parseInt(
                                        options.get("concurrentLicenseValidDays")));
                    }
                });

        // Counts every row whose acked flag is false.
        lcs.setNumUnackedViolations(jdbcTemplate.queryForInt(
                "select count(*) from tnt_audit.login_violations where acked = false"));

        return lcs;
    }
}
