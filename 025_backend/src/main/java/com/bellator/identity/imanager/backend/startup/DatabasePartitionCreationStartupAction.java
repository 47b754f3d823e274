/*
 * At startup, runs one transaction that asks ReportUtil to create any missing stats partitions for
 * the current day. It passes the start of today as the date, and false as the second argument. The
 * transaction manager and ReportUtil must be injected through the setters before onStartup is
 * called.
 */
package com.bellator.identity.imanager.backend.startup;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.DateUtil;
import com.bellator.identity.common.backend.startup.StartupAction;
import com.bellator.identity.imanager.backend.dao.data.TrustedNetworkDao;
import com.bellator.identity.imanager.backend.util.ReportUtil;

import java.util.Calendar;
import java.util.Date;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

public class DatabasePartitionCreationStartupAction extends LoggingObject implements StartupAction {

	private PlatformTransactionManager transactionManager;
	private ReportUtil reportUtil;
	private TrustedNetworkDao trustedNetworkDao;
	
	public TrustedNetworkDao getTrustedNetworkDao() {
		return trustedNetworkDao;
	}

	public void setTrustedNetworkDao(TrustedNetworkDao trustedNetworkDao) {
		this.trustedNetworkDao = trustedNetworkDao;
	}

	public PlatformTransactionManager getTransactionManager() {
		return transactionManager;
	}

	public void setTransactionManager(PlatformTransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}

	public ReportUtil getReportUtil() {
		return reportUtil;
	}

	public void setReportUtil(ReportUtil reportUtil) {
		this.reportUtil = reportUtil;
	}

	@Override
	public void onStartup() throws Exception {
		// A new template is built on each call, using the injected manager with default
		// propagation and isolation.
		TransactionTemplate tt = new TransactionTemplate(this.getTransactionManager());
		tt.execute(new TransactionCallbackWithoutResult() {

			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				// start of today
				Date today = DateUtil.clearDateFields(new Date(), new Integer[] {
						Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND
				});
				// A runtime exception thrown here rolls the transaction back and propagates out of
				// onStartup.
				getReportUtil().createAllStatsPartitionsIfMissing(today, false);
				
			}
      
		});
	}

}
