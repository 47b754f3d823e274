package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.DataExportJobAdapter;

import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Models the information that defines a data export job component.
 */
@XmlJavaTypeAdapter(DataExportJobAdapter.class)
public interface DataExportJob extends RemoteCopyable, Job, Cloneable,
		DataObject {

	/**
	 * Creates and returns a copy of this object.
	 *
	 * @return a clone of this instance.
	 */
	public Object clone();

	/**
	 * If true, data export is enabled.
	 *
	 * @return true, if data export enabled.
	 */
	public boolean getExportActive();

	/**
	 * Gets a value indicating whether to export audit data in addition to live data.
	 *
	 * @return the export audit data.
	 */
	public boolean getExportAuditData();

	/**
	 * If true, then the cumulative option is set.
	 *
	 * @return true, if the cumulative option is set.
	 */
	@Deprecated
	public boolean getExportCumulative();

	/**
	 * Gets a value indicating whether or not to "delete after export" is in effect.
	 *
	 * @return the export delete after.
	 */
	public boolean getExportDeleteAfter();

	/**
	 * If true, index and data types should be ignored.
	 *
	 * @return true, if index and data types should be ignored.
	 */
	public boolean getExportIgnoreWarnings();

	/**
	 * This method returns a description of the most recent update.
	 *
	 * @return last status.
	 */
	public String getExportLastUpdateStatus();

	/**
	 * Gets the last update time.
	 *
	 * @return the date of the most recent update.
	 */
	public Date getExportLastUpdateTime();

	/**
	 * If greater than 0, this method returns the maximum size of an export file in megabytes.
	 *
	 * @return an integer greater than or equal to 0 specifying the maximum file size in megabytes.
	 */
	public int getExportSizeLimit();

	/**
	 * If true, the job should be scheduled.
	 *
	 * @param exportActive
	 *        if true, data export is enabled.
	 */
	public void setExportActive(boolean exportActive);

	/**
	 * Sets a value indicating whether to export audit data in addition to live data.
	 *
	 * @param exportAuditData
	 *        the new export audit data.
	 */
	public void setExportAuditData(boolean exportAuditData);

	/**
	 * Use this method to set the cumulative option.  If the cumulative option is set, repeated
	 * data exports will include data previously exported.  Any data containing an identical ClientTransactionId
	 * field will be skipped.
	 *
	 * @param exportCumulative
	 *        if true, then a cumulative export is set up.
	 */
	@Deprecated
	public void setExportCumulative(boolean exportCumulative);

	/**
	 * Toggles the "Delete after Export" option, which causes the data export service to delete exported data from the Audit Index.
	 *
	 * @param exportDeleteAfter
	 *        the new export delete after
	 */
	public void setExportDeleteAfter(boolean exportDeleteAfter);

	/**
	 * If true, index and data type field validation warnings should be ignored during the import process.
	 *
	 * @param exportIgnoreWarnings
	 *        if true, index and data types should be ignored
	 */
	public void setExportIgnoreWarnings(boolean exportIgnoreWarnings);

	/**
	 * This method sets a description of the most recent update.
	 *
	 * @param exportUpdateStatus
	 *        a message describing the most recent update
	 */
	public void setExportLastUpdateStatus(String exportUpdateStatus);

	/**
	 * This method sets the date of the most recent update.
	 *
	 * @param exportUpdateTime
	 *        a date
	 */
	public void setExportLastUpdateTime(Date exportUpdateTime);

	/**
	 * This method sets the maximum size of an export file in megabytes.
	 *
	 * @param exportSizeLimit
	 *        an integer greater than or equal to 0
	 */
	public void setExportSizeLimit(int exportSizeLimit);

	/**
	 * This method sets the retention length in days.
	 *
	 * @param retention
	 *        the retention
	 */
	public void setExportRetentionLength(int retention);

	/**
	 * This method gets the retention length in days.
	 *
	 * @return the retention
	 */
	public int getExportRetentionLength();

	/**
	 * Gets the export start date of the export job.
	 *
	 * @return startDate the export start date
	 */
	public Date getExportStartDate();

	/**
	 * Sets the export start date of the export job.
	 *
	 * @param startDate
	 *        the new export start date of the export job
	 */
	public void setExportStartDate(Date startDate);

	/**
	 * Gets the export end date of the export job.
	 *
	 * @return endDate the end date of the export job
	 */
	public Date getExportEndDate();

	/**
	 * Sets the export end date of the export job.
	 *
	 * @param endDate
	 *        the new export end date
	 */
	public void setExportEndDate(Date endDate);

	/**
	 * Indicates whether the export is one time or periodic.
	 *
	 * @return true if One Time.
	 */
	public boolean isOneTime();

	/**
	 * Toggles the export to one time job type.
	 *
	 * @param isOneTime
	 *        the new one time flag
	 */
	public void setOneTime(boolean isOneTime);

	/**
	 * Gets the export last purge status of this job.
	 *
	 * @return the export last purge status.
	 */
	public String getExportLastPurgeStatus();

	/**
	 * Sets the export last purge status of this job.
	 *
	 * @param exportLastPurgeStatus
	 *        the new export last purge status.
	 */
	public void setExportLastPurgeStatus(String exportLastPurgeStatus);

	/**
	 * Gets the export last purge date of this job.
	 *
	 * @return the export last purge date.
	 */
	public Date getExportLastPurgeDate();

	/**
	 * Sets the export last purge date of this job.
	 *
	 * @param exportLastPurgeDate the new export last purge date
	 */
	public void setExportLastPurgeDate(Date exportLastPurgeDate);

}
