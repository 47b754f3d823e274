/*
 * Reads optimization profiles stored as JSON text in a definition column, either one by id or all
 * of them as a set. Each row is parsed by fromJson, and the profile's id is then set from the id
 * column, overriding any id in the JSON.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.jdbc;

import com.google.common.collect.Sets;
import com.bellator.identity.common.data.OptimizationProfile;
import com.bellator.identity.imanager.backend.dao.data.OptimizationProfileDao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;

public class JdbcOptimizationProfileDaoImpl extends AbstractJdbcDaoImpl implements OptimizationProfileDao {

    private static final String BASE_QUERY = "select * from tnt_config.optimization_profiles";

    private static final RowMapper<OptimizationProfile> ROW_MAPPER = new OptimizationProfileRowMapper();

    @Override
    public OptimizationProfile getById(int id) throws DataAccessException {
        // An unknown id throws EmptyResultDataAccessException instead of returning null.
        return getJdbcTemplate().queryForObject(BASE_QUERY + " where id = ?",
                new Object[] { id }, new int[] { Types.INTEGER },
                ROW_MAPPER);
    }

    @Override
    public Set<OptimizationProfile> getAll() {
        // Duplicates collapse according to OptimizationProfile's equals.
        return Sets.newHashSet(getJdbcTemplate().query(BASE_QUERY, ROW_MAPPER));
    }

    private static final class OptimizationProfileRowMapper implements RowMapper<OptimizationProfile> {
        @Override
        public OptimizationProfile mapRow(ResultSet resultSet, int rowNum) throws SQLException {
            String jsonString = resultSet.getString("definition");
            // A null or empty definition aborts the whole query, getAll included.
            if (StringUtils.isEmpty(jsonString)) {
                throw new IllegalArgumentException("Empty definition");
            }
            OptimizationProfile profile = new OptimizationProfile().fromJson(jsonString);
            profile.setId(resultSet.getInt("id"));
            return profile;
        }
    }
}
