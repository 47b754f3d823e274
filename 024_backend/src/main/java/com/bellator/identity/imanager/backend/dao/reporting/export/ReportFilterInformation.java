/*
 * Holds the filters for one report export: the main time window, a comparison window, group and
 * network names, extra filter text, a threshold and two application bit values. The start setters
 * round a time down to the start of its minute, and the end setters push it to the last
 * millisecond of its minute. Once both start and end are set, the setters fill in a comparison
 * window of the same length just before the main one, but only while neither comparison date has
 * been set. So comparison dates set before start and end stop the default, and dates set
 * afterwards overwrite it.
 */
package com.bellator.identity.imanager.backend.dao.reporting.export;

import com.bellator.identity.common.reporting.ReportType;

import java.util.Calendar;
import java.util.Date;

public class ReportFilterInformation {
	private Date startDate;
	private Date endDate;
	private String trustedNetworkName;
	private String additionalFilterString;
	private ReportType reportType;
	private String userGroupName;
	private String machineGroupName;
	private Date compareStartDate;
	private Date compareEndDate;
	/**
	 * Defaults to 0, not null, so a filter that never sets a threshold still reports 0.
	 */
	private Integer thresholdValue = 0;
	private Integer applicationMask;
	private Integer applicationMaskResult;
	
	public ReportFilterInformation(){
		
	}
	
	public Date getCompareStartDate() {
		return compareStartDate;
	}
	/**
	 * Uses the same rounding to the start of the minute as setStartDate, so derived and explicit
	 * comparison starts match; null is stored unchanged.
	 */
	public void setCompareStartDate(Date compareStartDate) {
		if (compareStartDate != null){
			Calendar startCal = Calendar.getInstance();
			startCal.setTime(compareStartDate);
			startCal.set(Calendar.SECOND,0);
			startCal.set(Calendar.MILLISECOND,0);
			compareStartDate = startCal.getTime();
		}
		this.compareStartDate = compareStartDate;
	}
	public Date getCompareEndDate() {
		return compareEndDate;
	}
	/**
	 * Uses the same rounding to the end of the minute as setEndDate; null is stored unchanged.
	 */
	public void setCompareEndDate(Date compareEndDate) {
		if (compareEndDate != null){
			Calendar endCal = Calendar.getInstance();
			endCal.setTime(compareEndDate);
			endCal.set(Calendar.SECOND,59);
			endCal.set(Calendar.MILLISECOND,999);
			compareEndDate = endCal.getTime();
		}
		this.compareEndDate = compareEndDate;
	}
	public String getUserGroupName() {
		return userGroupName;
	}
	public void setUserGroupName(String userGroupName) {
		this.userGroupName = userGroupName;
	}
	public String getMachineGroupName() {
		return machineGroupName;
	}
	public void setMachineGroupName(String machineGroupName) {
		this.machineGroupName = machineGroupName;
	}
	public ReportType getReportType() {
		return reportType;
	}
	public void setReportType(ReportType reportType) {
		this.reportType = reportType;
	}

	public Date getStartDate() {
		return startDate;
	}
	/**
	 * Drops seconds and milliseconds, so 10:15:42.123 becomes 10:15:00.000 and the window covers
	 * that whole minute.
	 */
	public void setStartDate(Date startDate) {
		if (startDate != null){
			Calendar startCal = Calendar.getInstance();
			startCal.setTime(startDate);
			startCal.set(Calendar.SECOND,0);
			startCal.set(Calendar.MILLISECOND,0);
			startDate = startCal.getTime();
		}
		this.startDate = startDate;
		// Runs on every start set, but fills in comparison dates only once an end date is also
		// present.
		initDefaultCompareDates();
	}
	public Date getEndDate() {
		return endDate;
	}
	/**
	 * Moves to the last millisecond of the minute, so 10:30:12.000 becomes 10:30:59.999 and that
	 * minute counts in full.
	 */
	public void setEndDate(Date endDate) {
		if (endDate != null){
			Calendar endCal = Calendar.getInstance();
			endCal.setTime(endDate);
			endCal.set(Calendar.SECOND,59);
			endCal.set(Calendar.MILLISECOND,999);
			endDate = endCal.getTime();
		}
		this.endDate = endDate;
		initDefaultCompareDates();
	}
	/**
	 * With start 10:00:00.000 and end 10:59:59.999, the length is 3599999 ms, so the comparison
	 * end is 09:59:59.999 and the comparison start is 09:00:00.001, which setCompareStartDate
	 * rounds to 09:00:00.000.
	 */
	private void initDefaultCompareDates(){
		if (this.getStartDate() != null && 
			this.getEndDate() != null &&
			this.getCompareStartDate() == null &&
			this.getCompareEndDate() == null){
			Calendar compareEndTimeCal = Calendar.getInstance();
			compareEndTimeCal.setTimeInMillis(this.getStartDate().getTime() - 1L);
			Calendar compareStartTimeCal = Calendar.getInstance();
			compareStartTimeCal.setTimeInMillis(this.getStartDate().getTime() - (this.getEndDate().getTime()-this.getStartDate().getTime()));
			// These setters apply their own minute rounding; neither calls back into this method,
			// so it cannot recurse.
			this.setCompareEndDate(compareEndTimeCal.getTime());
			this.setCompareStartDate(compareStartTimeCal.getTime());
		}
	}
	public String getTrustedNetworkName() {
		return trustedNetworkName;
	}
	public void setTrustedNetworkName(String trustedNetworkName) {
		this.trustedNetworkName = trustedNetworkName;
	}
	public String getAdditionalFilterString() {
		return additionalFilterString;
	}
	public void setAdditionalFilterString(String additionalFilterString) {
		this.additionalFilterString = additionalFilterString;
	}

	public Integer getThresholdValue() {
		return thresholdValue;
	}

	public void setThresholdValue(Integer thresholdValue) {
		this.thresholdValue = thresholdValue;
	}

	public Integer getApplicationOnBits() {
		return applicationMask;
	}

	public void setApplicationOnBits(Integer applicationMask) {
		this.applicationMask = applicationMask;
	}

	public Integer getApplicationOffBits() {
		return applicationMaskResult;
	}

	public void setApplicationOffBits(Integer applicationMaskResult) {
		this.applicationMaskResult = applicationMaskResult;
	}

	/**
	 * Includes only the start, end, network name and filter text; other fields stay out of the log
	 * text.
	 */
	public String toString(){
		return "ReportFilterInformation:  Start date: "+getStartDate()+", end date: "+getEndDate()+", TN name: "+
				getTrustedNetworkName()+", filter: "+getAdditionalFilterString();
	}

}
