/*
 * Checks that the upgrade start action runs only once in effect. It records the schema version and
 * the rows of schema_changes left by the context start, runs onStartup again, and expects both to
 * be unchanged.
 */
package com.bellator.identity.imanager.backend.startup;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The start ran the schema files of sql/schema and the files of sql/upgrade; a second run finds the
 * database current and runs nothing again.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class DatabaseUpgradeStartupActionTest {

	@Autowired
	private DatabaseUpgradeStartupAction databaseUpgradeStartupAction;

	@Autowired
	private DataSource dataSource;

	@Test
	public void startCreatesSchemaAndSecondStartFindsItCurrent() throws Exception {
		JdbcTemplate jdbc = new JdbcTemplate(this.dataSource);
		assertEquals(1, jdbc.queryForInt("select schemaversion from tnt_config.portalbase"));
		// Rows are ordered by filename so the list comparison does not depend on insertion order.
		// Whole rows are compared, so an added row or any rewritten column fails.
		List<Map<String, Object>> applied = jdbc.queryForList("select * from tnt_config.schema_changes order by filename");

		// The second run happens after the start has already upgraded the database.
		this.databaseUpgradeStartupAction.onStartup();

		assertEquals(1, jdbc.queryForInt("select schemaversion from tnt_config.portalbase"));
		assertEquals(applied, jdbc.queryForList("select * from tnt_config.schema_changes order by filename"));
	}
}
