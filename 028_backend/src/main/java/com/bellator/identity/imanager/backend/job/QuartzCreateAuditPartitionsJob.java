/*
 * Makes sure statistics partitions exist for the next calendar day, so they are in place before
 * that day's data arrives. It works out the start of tomorrow, asks ReportUtil to create any
 * missing partitions for that day, and returns a status message with the count created.
 */
package com.bellator.identity.imanager.backend.job;

import com.bellator.common.util.DateUtil;
import com.bellator.identity.imanager.backend.dao.data.SummaryReportDao;
import com.bellator.identity.imanager.backend.dao.data.TrustedNetworkDao;
import com.bellator.identity.imanager.backend.util.ReportUtil;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;

import org.quartz.StatefulJob;

public class QuartzCreateAuditPartitionsJob extends AbstractQuartzStorableJobExecutionAction
        implements StatefulJob {

    private ReportUtil reportUtil;

    private TrustedNetworkDao trustedNetworkDao;

    private SummaryReportDao summaryReportDao;

    public SummaryReportDao getSummaryReportDao() {
        return summaryReportDao;
    }

    public void setSummaryReportDao(SummaryReportDao summaryReportDao) {
        this.summaryReportDao = summaryReportDao;
    }

    public ReportUtil getReportUtil() {
        return reportUtil;
    }

    public void setReportUtil(ReportUtil reportUtil) {
        this.reportUtil = reportUtil;
    }

    public TrustedNetworkDao getTrustedNetworkDao() {
        return trustedNetworkDao;
    }

    public void setTrustedNetworkDao(TrustedNetworkDao trustedNetworkDao) {
        this.trustedNetworkDao = trustedNetworkDao;
    }

    /**
     * Truncating today to midnight and then adding a day always gives the start of the next day; a
     * run at 23:59 or at 00:01 gives the same midnight. Adding to DAY_OF_YEAR also rolls over
     * month and year ends.
     */
    @Override
    protected Object executeImpl() throws Exception {
        // Clear the time of day and move one day forward to get the start of tomorrow.
        Calendar cal = DateUtil.getCalendar(DateUtil.clearDateFields(new Date(),
                new Integer[]{Integer.valueOf(Calendar.HOUR_OF_DAY), Integer.valueOf(Calendar.MINUTE),
                        Integer.valueOf(Calendar.SECOND), Integer.valueOf(Calendar.MILLISECOND)}));

        cal.add(Calendar.DAY_OF_YEAR, 1);

        final Date tomorrow = cal.getTime();

        if (getLogger().isDebugEnabled()) {
            getLogger().debug("Creating necessary partitions for day: " + tomorrow);
        }

        // The returned count is the number of partitions ReportUtil actually created, so 0 on a
        // rerun for a day already prepared.
        int numStatsPartitionsCreated = getReportUtil().createAllStatsPartitionsIfMissing(tomorrow, false);

        // The counts use locale number formatting and the day uses the default date style.
        return MessageFormat.format("{0, number} audit partitions created, {1, number} statistics partitions created for day {2,date}", 0,
                numStatsPartitionsCreated, tomorrow);
    }

}
