/*
 * Refreshes a comma-separated list of PostgreSQL-style materialized views named in the stored
 * job's attributes. Each view runs in its own new transaction, so one failure is logged and
 * counted without rolling back the others. The job returns a localized message holding the counts
 * of refreshed and failed views.
 */
package com.bellator.identity.imanager.backend.job;

import com.bellator.identity.imanager.backend.i18n.Strings;

import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.quartz.StatefulJob;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.StatementCallback;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Quartz job for refreshing materialized views.
 * 
 * 
 */
public class QuartzRefreshMaterializedViewsJob extends AbstractQuartzStorableJobExecutionAction implements StatefulJob {

	private static final String MATERALIZED_VIEWS_TO_REFRESH_KEY = "ViewsToRefresh";

	/**
	 * Injected connection source; a new JdbcTemplate is built on it for each view.
	 */
	private DataSource dataSource;

	@Override
	protected Object executeImpl() throws Exception {
		// A null attribute skips all work and still reports 0 refreshed and 0 failed.
		String viewsToRefresh = (String) getStorableJob().getAttributes().get(MATERALIZED_VIEWS_TO_REFRESH_KEY);

		int updatedCount = 0;
		int failureCount = 0;

		if (viewsToRefresh != null) {
			if (getLogger().isDebugEnabled()) {
				getLogger().debug("Refreshing materialized views: " + viewsToRefresh);
			}

			TransactionTemplate tt = new TransactionTemplate(getTransactionManager());
			// REQUIRES_NEW gives every view its own transaction, even if the job already runs
			// inside one.
			tt.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);

			// Names are not trimmed here; spaces around each name are removed in quoteViewName.
			String[] viewsToRefreshAry = viewsToRefresh.split(",");
			for (String view : viewsToRefreshAry) {
				if (getLogger().isTraceEnabled()) {
					getLogger().trace("Refreshing view: " + view);
				}
				try {
					tt.execute(new TransactionCallbackWithoutResult() {

						@Override
						protected void doInTransactionWithoutResult(TransactionStatus status) {
							new JdbcTemplate(getDataSource()).execute(new StatementCallback<Object>() {

								@Override
								public Object doInStatement(Statement stmt) throws SQLException {
									stmt.execute("refresh materialized view " + quoteViewName(stmt, view));
									return null;
								}

							});
						}

					});
					updatedCount++;
				} catch (Exception e) {
					getLogger().error("Failed to refresh view " + view, e);
					failureCount++;
				}
			}
		} else {
			if (getLogger().isDebugEnabled()) {
				getLogger().debug("No views to refresh");
			}
		}

		// For example three views with one failure give the arguments 2 and 1.
		return Strings.getString(QuartzRefreshMaterializedViewsJob.class.getSimpleName() + ".JobResultTemplate", new Object[] { updatedCount, failureCount });
	}

	/**
	 * Quotes each dot-separated part of a possibly schema-qualified name: " public.sales_mv "
	 * becomes public.sales_mv, while a part such as "my view" is wrapped in double quotes. The
	 * limit -1 keeps empty parts, so "a..b" passes an empty part on instead of dropping it.
	 */
	private static String quoteViewName(Statement stmt, String view) throws SQLException {
		StringBuilder quoted = new StringBuilder();
		for (String part : view.trim().split("\\.", -1)) {
			if (quoted.length() > 0) {
				quoted.append('.');
			}
			quoted.append(stmt.enquoteIdentifier(part.trim(), false));
		}
		return quoted.toString();
	}

	/**
	 * @return Returns the dataSource.
	 */
	public DataSource getDataSource() {
		return dataSource;
	}

	/**
	 * @param dataSource The dataSource to set.
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}
}
