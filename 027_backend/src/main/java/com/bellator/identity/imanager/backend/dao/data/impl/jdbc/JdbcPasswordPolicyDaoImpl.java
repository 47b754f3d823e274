/*
 * Reads password policies and marks one as the system default in a config table. The class is
 * itself a JdbcTemplate and calls its query methods directly, so it needs a DataSource like any
 * JdbcTemplate. The row mapper builds each policy with a nested PasswordStrength, and
 * setSystemDefault clears the default flag on every row before setting it on a single one.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.jdbc;

import com.bellator.common.security.PasswordStrength;
import com.bellator.identity.imanager.backend.dao.data.PasswordPolicy;
import com.bellator.identity.imanager.backend.dao.data.PasswordPolicyDao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of the <code>PasswordPolicyDao</code> interface.
 */
public class JdbcPasswordPolicyDaoImpl extends JdbcTemplate
        implements PasswordPolicyDao {

    /** Logger. */
    private static final Logger LOG = LoggerFactory
            .getLogger(JdbcPasswordPolicyDaoImpl.class);

    /**
     * {@link PasswordPolicyRowMapper} for use with SpringJDBC.
     */
    private static RowMapper<PasswordPolicy> ROWMAPPER =
            new PasswordPolicyRowMapper();

    /**
     * {@link RowMapper} implementation to convert rows in
     * the PASSWORD_POLICY table to <code>PasswordPolicy</code>
     * instances.
     */
    private static class PasswordPolicyRowMapper
            implements RowMapper<PasswordPolicy> {
        @Override
        public PasswordPolicy mapRow(ResultSet rs, int rowNum)
                throws SQLException {
            PasswordPolicy pPolicy = new PasswordPolicy();

            pPolicy.setId(rs.getInt("id"));
            // Created before the setters below, which read it back through getPasswordStrength.
            pPolicy.setPasswordStrength(new PasswordStrength());
            pPolicy.setName(rs.getString("name"));
            pPolicy.getPasswordStrength().setMinimumLength(
                    rs.getInt("min_len"));
            pPolicy.getPasswordStrength().setMinimumUpperCaseCharacters(
                    rs.getInt("min_uc_char"));
            pPolicy.getPasswordStrength().setMinimumLowerCaseCharacters(
                    rs.getInt("min_lc_char"));
            pPolicy.getPasswordStrength().setMinimumNumericCharacters(
                    rs.getInt("min_num_char"));
            pPolicy.getPasswordStrength().setMinimumSpecialCharacters(
                    rs.getInt("min_spec_char"));
            pPolicy.getPasswordStrength().setMaximumRepeatingCharacters(
                    rs.getInt("max_char_repeat"));
            pPolicy.setMaximumPasswordChangeDays(rs.getInt("max_pass_age"));
            pPolicy.setMinimumPasswordChangeDays(rs.getInt("min_pass_age"));
            pPolicy.setPasswordHistoryCheckSize(rs.getInt("history_size"));

            return pPolicy;
        }
    }

    /**
     * Returns null when no row is flagged as default; more than one flagged row throws an
     * incorrect result size exception.
     */
    @Override
    @Transactional
    public PasswordPolicy getDefaultPasswordPolicy()
            throws DataAccessException {
        PasswordPolicy policy = null;

        try {
            policy = queryForObject(
                    "select * from tnt_config.password_policy where sys_default = true",
                    ROWMAPPER);
        } catch (EmptyResultDataAccessException erdae) {
            // Normal if no system default has been set
        }

        return policy;
    }

    @Override
    @Transactional
    public Collection<PasswordPolicy> getAll() throws DataAccessException {
        return query("select * from tnt_config.password_policy", ROWMAPPER);
    }

    @Override
    @Transactional
    public PasswordPolicy getByName(String name) throws DataAccessException {
        // Exact name match. Unlike the default lookup, a missing name throws
        // EmptyResultDataAccessException.
        return queryForObject("select * from tnt_config.password_policy "
                + "where name = ?", new Object[] { name },
                new int[] { Types.VARCHAR }, ROWMAPPER);
    }

    @Override
    @Transactional
    public void setSystemDefault(PasswordPolicy policy)
            throws DataAccessException {
        // Checked before any update, since the id is placed into the second statement.
        if (policy.getId() == null) {
            throw new IllegalArgumentException("Policy has no ID");
        }

        // The first statement clears the flag on every row and the second sets it on the given id,
        // so at most one row ends up flagged. The result array holds one update count per
        // statement, in order.
        int[] updates = batchUpdate(new String[] {
                "update tnt_config.password_policy set sys_default = false",
                "update tnt_config.password_policy set sys_default = true "
                + "where id = " + policy.getId()});

        // A count other than 1 means the id matched no row. Under Spring's default rollback on
        // runtime exceptions, this exception also undoes the clearing statement.
        if (updates[1] != 1) {
            throw new DataAccessResourceFailureException("Failed to set "
                    + "policy " + policy.getName() + " to system default");
        }
    }
}
