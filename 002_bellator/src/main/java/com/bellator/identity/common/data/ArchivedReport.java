package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.ArchivedReportAdapter;

import java.net.URL;
import java.util.Date;
import java.util.Set;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Represents an archived report.
 */
@XmlJavaTypeAdapter(ArchivedReportAdapter.class)
public interface ArchivedReport extends AuditableDataObject {

    /**
     * Report status of unknown
     */
    public static final int UNKNOWN = 0;
    /**
     * Report status of success
     */
    public static final int SUCCESS = 1;
    /**
     * Report status of failure
     */
    public static final int FAILURE = 2;
    /**
     * Report status of running
     */
    public static final int RUNNING = 3;
    /**
     * Report status of pending
     */
    public static final int PENDING = 4;
    /**
     * Report status of empty
     */
    public static final int EMPTY = 5;
    /**
     * Report status of cancelled.
     */
    public static final int CANCELLED = 6;

    /**
     * Gets the report configuration used to generate the report.
     *
     * @return The configuration
     */
    CustomReport getReportConfiguration();

    /**
     * Sets the report configuration used to generate the report.
     *
     * @param report The configuration
     */
    void setReportConfiguration(CustomReport report);

    /**
     * Gets the name of the file where the results of the report are stored.
     *
     * @return The filename
     */
    String getResultsFilename();

    /**
     * Sets the name of the file where the results of the report are stored.
     *
     * @param name The filename
     */
    void setResultsFilename(String name);

    /**
     * Get the size of the report file, in bytes.
     * @return the size in bytes
     */
    long getResultsSize();

    /**
     * Set the size of the report file in bytes.
     * @param resultsSize the size of the report file, in bytes
     */
    void setResultsSize(long resultsSize);

    /**
     * Gets the run time date-time of the report.
     *
     * @return The date-time
     */
    Date getStartTime();

    /**
     * Sets the run time date-time the report.
     *
     * @param time The time
     */
    void setStartTime(Date time);

    /**
     * Gets the date-time that the report was completed.
     *
     * @return The date-time
     */
    Date getCompletionTime();

    /**
     * Sets the date-time that the report was completed.
     *
     * @param time The time
     */
    void setCompletionTime(Date time);

    /**
     * Gets the report status. Use the constants defined in this class
     *
     * @return The status
     */
    int getReportStatus();

    /**
     * Sets the report status.
     *
     * @param status The status
     */
    void setReportStatus(int status);

    /**
     * Gets a detailed status of the report.
     *
     * @return The current status
     */
    String getDetailedStatus();

    /**
     * Gets the schedule that caused this report to run.
     *
     * @return The schedule
     */
    StorableJob getReminderSchedule();

    /**
     * Sets the schedule that caused this report to run.
     *
     * @param schedule The schedule
     */
    void setReminderSchedule(StorableJob schedule);

    /**
     * Gets the set of approvals needed before the report is distributed.
     *
     * @return The approvals
     */
    Set<ReportApproval> getReportApprovals();

    /**
     * Sets the set of approvals.
     *
     * @param approvals The approvals
     */
    void setReportApprovals(Set<ReportApproval> approvals);

    /**
     * Gets the filter string that was applied when the report ran.
     *
     * @return The filter string
     */
    String getFilterString();

    /**
     * Sets the filter string that was applied when the report ran.
     *
     * @param filterString The filter string
     */
    void setFilterString(String filterString);


    /**
     * Get the user that created the report or triggered it to run if it was run on demand. This user may not have
     * permission to archive reports
     *
     * @return the user that created the report or triggered to run on demand. Null if the report was scheduled to run.
     */
    User getUser();

    /**
     * Set the user responsible for creating the report or triggering it to run. This user may not have permission to
     * archive reports.
     *
     * @param user The user that triggered this report to run or null if this report was a scheduled report.
     */
    void setUser(User user);

    /**
     * Gets the overrideFilter used to generate the report.
     * @return the overrideFilter
     */
    String getFilterOverride();

    /**
     * Sets the override filter string for the report.
     *
     * @param overrideFilter the overrideFilter string
     */
    void setFilterOverride(String overrideFilter);

    /**
     * Gets the format override for the archived report.
     * @return the formatOverride
     */
    String getFormatOverride();

    /**
     * Sets the formatOverride used by the report.
     * @param formatOverride the formatOverride used by the report
     */
    void setFormatOverride(String formatOverride);

    /**
     * Gets the URL used to run this report
     * @return the URL of the report
     */
    URL getReportUrl();

    /**
     * Sets the URL used to run this report
     * @param urlString the report URL
     */
    void setReportUrl(URL urlString);

    /**
     * Sets the discard on empty property that forms the override.
     * @param discardOnEmptyOverride overriding discardOnEmpty property
     */
    void setDiscardOnEmptyOverride(Boolean discardOnEmptyOverride);

    /**
     * Gets the overriding discard on empty property for this report
     * @return overriding discard on empty property for this report
     */
    Boolean getDiscardOnEmptyOverride();
}
