/*
 * Looks up single custom-field definitions in tnt_config.custom_field by id or by name, using its
 * own JdbcTemplate base for the queries. Both lookups reject a missing argument with
 * IllegalArgumentException and then share queryForCustomField. That helper maps the row to a
 * CustomField holding only id and name, and it turns a zero-row result into null.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.jdbc;

import com.bellator.identity.common.data.CustomField;
import com.bellator.identity.imanager.backend.dao.data.CustomFieldDao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.annotation.Transactional;

public class JdbcCustomFieldDaoImpl extends JdbcTemplate implements CustomFieldDao {

	private static final Logger LOG = LoggerFactory.getLogger(JdbcCustomFieldDaoImpl.class);
	private static final RowMapper CUSTOM_FIELD_ROW_MAPPER = new CustomFieldRowMapper();

	/**
	 * With zero rows, queryForObject throws a size exception whose actual size is 0; it is
	 * swallowed, so cf stays null. Two or more rows are rethrown.
	 */
	private CustomField queryForCustomField(String query, Object[] args, int[] argTypes) {
		CustomField cf = null;

		try {
			cf = (CustomField) queryForObject(query, args, argTypes, CUSTOM_FIELD_ROW_MAPPER);
		} catch (IncorrectResultSizeDataAccessException e) {
			if (e.getActualSize() > 1) {
				throw e;
			}
		}

		return cf;
	}

	@Override
	@Transactional
	public CustomField getById(Integer id) throws DataAccessException {
		CustomField cf;

		if (id == null) {
			throw new IllegalArgumentException("Id missing");
		}

		cf = queryForCustomField("select * from tnt_config.custom_field where id = ?",
				new Object[]{id}, new int[]{Types.INTEGER});

		return cf;
	}

	@Override
	@Transactional
	public CustomField getByName(String name) throws DataAccessException {
		CustomField cf;

		if (StringUtils.isEmpty(name)) {
			throw new IllegalArgumentException("Name missing");
		}

		// The argument is upper-cased in SQL before the comparison, so under a case-sensitive
		// comparison "color" and "Color" both match a stored "COLOR" but not a stored "Color".
		cf = queryForCustomField("select * from tnt_config.custom_field where name = upper(?)",
				new Object[]{name}, new int[]{Types.VARCHAR});

		return cf;
	}

	/**
	 * Reads only the id and name columns; other columns of the row are ignored.
	 */
	private static final class CustomFieldRowMapper implements RowMapper<CustomField> {

		@Override
		public CustomField mapRow(ResultSet rs, int rowNum) throws SQLException {
			CustomField cf = new CustomField();

			cf.setId(rs.getInt("id"));
			cf.setName(rs.getString("name"));

			return cf;
		}
	}
}
