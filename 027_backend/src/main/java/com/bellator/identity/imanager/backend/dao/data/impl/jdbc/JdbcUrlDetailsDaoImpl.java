package com.bellator.identity.imanager.backend.dao.data.impl.jdbc;

import com.bellator.identity.common.data.UrlDetails;
import com.bellator.identity.imanager.backend.dao.data.UrlDetailsDao;

import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.annotation.Transactional;

public class JdbcUrlDetailsDaoImpl extends AbstractJdbcDaoImpl implements
		UrlDetailsDao {

	private static class UrlDetailsRowMapper implements RowMapper<UrlDetails> {

		@Override
		public UrlDetails mapRow(ResultSet resultSet, int rowNum)
				throws SQLException {

			UrlDetails ud = new UrlDetails();
			ud.setId(Long.valueOf(resultSet.getLong("id")));
			ud.setUrl(URI.create(resultSet.getString("url")));
			ud.setCreationTime(resultSet.getTimestamp("creation_time"));
			ud.setLasteSeenTime(resultSet.getTimestamp("last_seen"));
			ud.setTimesSeen(resultSet.getLong("times_seen"));

			return ud;
		}
	}

	private static final RowMapper<UrlDetails> URL_DETAILS_ROW_MAPPER = new UrlDetailsRowMapper();

	@Transactional
	private UrlDetails get(String sql, final URI createUri, boolean update,
			Object[] params, int[] paramTypes) throws DataAccessException {
		UrlDetails details = null;
		
		try {
			details = getJdbcTemplate().queryForObject(sql + (update ? " for update" : ""), params, paramTypes,
					URL_DETAILS_ROW_MAPPER);
		} catch (EmptyResultDataAccessException e) { }

		if ((details != null) && update) {
			details.setLasteSeenTime(new Date());
			details.setTimesSeen(details.getTimesSeen() + 1);
			
			update("update tnt_audit.urls set times_seen = ?, last_seen = ? where id = ?",
					new JdbcParameter(details.getTimesSeen(), Types.BIGINT),
					new JdbcParameter(details.getLastSeenTime(), Types.TIMESTAMP),
					new JdbcParameter(details.getId(), Types.BIGINT));			
		} else if (details == null && createUri != null) {
			details = add(createUri);
		}

		return details;
	}

	@Override
	@Transactional
	public UrlDetails getById(Long id, boolean updateTimesSeen)
			throws DataAccessException {
		return get("select * from tnt_audit.urls where id = ?", null, updateTimesSeen, new Object[] { id }, new int[] { Types.BIGINT });
	}

	@Override
	@Transactional
	public UrlDetails getByUrl(URI uri, boolean createIfMissing, boolean updateTimesSeen)
			throws DataAccessException {
		return get("select * from tnt_audit.urls where url = ?", (createIfMissing ? uri : null), updateTimesSeen, new Object[] { uri }, new int[] { Types.VARCHAR });
	}

	@Override
	@Transactional
	public UrlDetails add(final URI uri) throws DataAccessException {

		if (getLog().isDebugEnabled()) {
			getLog().debug("Adding URL: '{}'", uri);
		}

		/* Replace null characters before storing */
		final String uriString = uri.toString().replace('\u0000', ' ').replace("%00", "<null>"); 
		if (getLog().isDebugEnabled()) {
			getLog().debug("Cleansed URL: '{}'", uriString);
		}

		final UrlDetails ud = new UrlDetails();
		ud.setUrl(uri);

		getJdbcTemplate()
				.update("insert into tnt_audit.urls (url, details, times_seen, last_seen) values (?, ?, ?, ?)", new PreparedStatementSetter() {

						@Override
						public void setValues(PreparedStatement statement)
								throws SQLException {
							statement.setString(1, uriString);
							statement.setObject(2, ud.toMap());
							statement.setLong(3, 1L);
							statement.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
						}
					});

		/* Retrieve via select * so that we can see any DB side defaulted values */
		return getByUrl(uri, false, false);
	}
}
