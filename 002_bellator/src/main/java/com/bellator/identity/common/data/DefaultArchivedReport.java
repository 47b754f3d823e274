package com.bellator.identity.common.data;

import com.bellator.common.util.ObjectUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.jaxb.adapters.ReportApprovalAdapter;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * {@link DefaultArchivedReport} contains the results and attributes of a previously run  
 * report. An {@link ArchivedReport} keeps a copy of the {@link CustomReport} 
 * configuration it was run with.
 */
@XmlType(name="ArchivedReportType")
public final class DefaultArchivedReport extends AbstractAuditableDataObject 
	implements ArchivedReport
{
	private CustomReport reportConfiguration;
	private String resultsFilename;
	private long resultsSize;
	private Date completionTime;
	private Date startTime;
	/**
	 * The status starts at 0 until setReportStatus is called.
	 */
	private int reportStatus = 0;
	private StorableJob reminderSchedule;
	private Set<ReportApproval> reportApprovals;
	private String detailedStatus;
	private String filterString;
	private String filterOverride;
	private String formatOverride;
	private URL reportUrl;
	private User user;
	private Boolean discardOnEmptyOverride;
	
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.ArchivedReport#getStartTime()
	 */
	@Override
	public Date getStartTime() {
		return startTime;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.ArchivedReport#setStartTime(java.util.Date)
	 */
	@Override
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.ArchivedReport#setDiscardOnEmptyOverride(java.lang.Boolean)
	 */
	@Override
	public void setDiscardOnEmptyOverride(Boolean discardOnEmptyOverride) {
		this.discardOnEmptyOverride = discardOnEmptyOverride;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.ArchivedReport#getDiscardOnEmptyOverride()
	 */
	@Override
	public Boolean getDiscardOnEmptyOverride() {
		return discardOnEmptyOverride;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.ArchivedReport#getUser()
	 */
	@Override
	public User getUser() {
		return user;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.ArchivedReport#setUser(com.bellator.identity.common.data.User)
	 */
	@Override
	public void setUser(User user) {
		this.user = user;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.ArchivedReport#getResultsSize()
	 */
	@Override	
	public long getResultsSize() {
		return resultsSize;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.ArchivedReport#setResultsSize(long)
	 */
	@Override	
	public void setResultsSize(long resultsSize) {
		this.resultsSize = resultsSize;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.ArchivedReport#getFilterString()
	 */
	@Override	
	public String getFilterString() {
		return filterString;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.ArchivedReport#setFilterString(java.lang.String)
	 */
	@Override	
	public void setFilterString(String filterString) {
		this.filterString = filterString;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.ArchivedReport#getFilterOverride()
	 */
	@Override	
	public String getFilterOverride() {
		return filterOverride;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.ArchivedReport#setFilterOverride(java.lang.String)
	 */
	@Override	
	public void setFilterOverride(String filterOverride) {
		this.filterOverride = filterOverride;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.ArchivedReport#getFormatOverride()
	 */
	@Override	
	public String getFormatOverride() {
		return formatOverride;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.ArchivedReport#setFormatOverride(java.lang.String)
	 */
	@Override	
	public void setFormatOverride(String formatOverride) {
		this.formatOverride = formatOverride;
	}

	/** Default constructor. */
	public DefaultArchivedReport()
	{
	}
	
	/**
	 * Initializes the archived report using the specified archived report as template.
	 * @param report The archived report used as template.
	 */
	public DefaultArchivedReport(ArchivedReport report)
	{
		setValues(report);
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.ArchivedReport#getCompletionTime()
	 */
	@Override
	public Date getCompletionTime()
	{
		return completionTime;
	}
	
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.ArchivedReport#setCompletionTime(java.util.Date)
	 */
	@Override
	public void setCompletionTime(Date completionTime)
	{
		this.completionTime = completionTime;
	}
	
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.ArchivedReport#getReportApprovals()
	 */
	@Override
	@XmlElementWrapper(name="approvals")
	@XmlElement(name="approval")
	@XmlJavaTypeAdapter(ReportApprovalAdapter.class)
	public Set<ReportApproval> getReportApprovals() {
		return reportApprovals;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.ArchivedReport#setReportApprovals(java.util.Set)
	 */
	@Override
	public void setReportApprovals(Set<ReportApproval> reportApprovals) {
		this.reportApprovals = reportApprovals;
	}
	
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.ArchivedReport#getReportConfiguration()
	 */
	@Override
	public CustomReport getReportConfiguration()
	{
		return reportConfiguration;
	}
	
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.ArchivedReport#setReportConfiguration(com.bellator.identity.common.data.CustomReport)
	 */
	@Override
	public void setReportConfiguration(CustomReport reportConfiguration)
	{
		this.reportConfiguration = reportConfiguration;
	}
	
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.ArchivedReport#getReportStatus()
	 */
	@Override
	public int getReportStatus()
	{
		return reportStatus;
	}
	
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.ArchivedReport#setReportStatus(int)
	 */
	@Override
	public void setReportStatus(int reportStatus)
	{
		this.reportStatus = reportStatus;
	}
	
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.ArchivedReport#getResultsFilename()
	 */
	@Override
	public String getResultsFilename()
	{
		return resultsFilename;
	}
	
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.ArchivedReport#setResultsFilename(java.lang.String)
	 */
	@Override
	public void setResultsFilename(String resultsFilename)
	{
		this.resultsFilename = resultsFilename;
	}
	
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.ArchivedReport#getReminderSchedule()
	 */
	@Override
	public StorableJob getReminderSchedule()
	{
		return reminderSchedule;
	}
	
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.ArchivedReport#setReminderSchedule(com.bellator.identity.common.data.StorableJob)
	 */
	@Override
	public void setReminderSchedule(StorableJob reminderSchedule)
	{
		this.reminderSchedule = reminderSchedule;
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.ArchivedReport#getDetailedStatus()
	 */
	@Override
	public String getDetailedStatus() {
		return detailedStatus;
	}

	/**
	 * Sets the detailed status of this report.
	 * @param detailedStatus The detailed status.
	 */
	public void setDetailedStatus(String detailedStatus) {
		this.detailedStatus = detailedStatus;
	}

	/**
	 * A utility method to convert the specified URL to a URI.
	 * @param url The URL to be converted.
	 * @return The URI created using the specified URL or null if conversion failed.
	 */
	private URI urlToUri(URL url)
	{
		URI uri = null;
		try
		{
			// The result is null for a null URL and for one that is not a valid URI. The syntax
			// error is only logged, so two reports whose URLs both fail conversion compare equal
			// on this field.
			uri = (url != null ? url.toURI() : null);
		}
		catch (URISyntaxException e)
		{
			getLog().warn("URL invalid", e);
		}
		
		return uri;
	}
	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof ArchivedReport))
		{
			return(false);
		}
		
		ArchivedReport report = (ArchivedReport)obj;
		// Report URLs are compared as URIs because URL.equals may resolve host names over the
		// network. Any ArchivedReport implementation can compare equal. There is no identity
		// shortcut, so even obj == this walks every field.
		return(
			super.equals(obj) &&
			ObjectUtil.equals(this.getReportConfiguration(), report.getReportConfiguration()) &&
			StringUtil.equals(this.getResultsFilename(), report.getResultsFilename()) &&
			ObjectUtil.equals(this.getCompletionTime(), report.getCompletionTime()) &&
			ObjectUtil.equals(this.getStartTime(), report.getStartTime()) &&
			this.getReportStatus() == report.getReportStatus() &&
			ObjectUtil.equals(this.getFilterString(), report.getFilterString()) &&
			ObjectUtil.equals(this.getFilterOverride(), report.getFilterOverride()) &&
			ObjectUtil.equals(urlToUri(this.getReportUrl()), urlToUri(report.getReportUrl())) &&
			ObjectUtil.equals(this.getReminderSchedule(), report.getReminderSchedule()) &&
			ObjectUtil.equals(this.getUser(), report.getUser()) &&
			ObjectUtil.equals(this.getReportApprovals(), report.getReportApprovals()) &&
			this.getResultsSize() == report.getResultsSize() &&
			ObjectUtil.equals(this.getDiscardOnEmptyOverride(), report.getDiscardOnEmptyOverride()));
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// resultsSize is cast to int, which keeps only the low 32 bits. For example, 4294967301
		// (2^32 + 5) contributes 5.
		return(super.hashCode() ^ 
			(this.getReportConfiguration() != null ? this.getReportConfiguration().hashCode() : 0) ^ 
			(this.getResultsFilename() != null ? this.getResultsFilename().hashCode() : 0) ^ 
			(this.getCompletionTime() != null ? this.getCompletionTime().hashCode() : 0) ^
			(this.getStartTime() != null ? this.getStartTime().hashCode() : 0) ^
			this.getReportStatus() ^
			(this.getReminderSchedule() != null ? this.getReminderSchedule().hashCode() : 0) ^
			(this.getReportApprovals() != null ? this.getReportApprovals().hashCode() : 0) ^
			(this.getFilterString() != null ? this.getFilterString().hashCode() : 0) ^
			(this.getFilterOverride() != null ? this.getFilterOverride().hashCode() : 0) ^
			(this.getFormatOverride() != null ? this.getFormatOverride().hashCode() : 0) ^
			(this.getUser() != null ? this.getUser().hashCode() : 0) ^
			(this.getUser() != null ? this.getUser().hashCode() : 0) ^
			(this.getReportUrl() != null ? urlToUri(this.getReportUrl()).hashCode() : 0) ^
			(int)this.getResultsSize() ^
			(this.getDiscardOnEmptyOverride() != null ? this.getDiscardOnEmptyOverride().hashCode() : 0));
	}

	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.DataObject#setValues(com.bellator.identity.common.data.DataObject, boolean)
	 */
	@Override
	public void setValues(DataObject obj, boolean resetOwnedObjects) 
	{
		super.setValues(obj, resetOwnedObjects);
		if(obj instanceof ArchivedReport)
		{
			ArchivedReport report = (ArchivedReport)obj;
			
			// A CloneNotSupportedException is swallowed here, which leaves the previous
			// reportConfiguration in place.
			try
			{
				// Clone the report configuration, if available
				this.setReportConfiguration(
						(report.getReportConfiguration() != null ? 
						(CustomReport)report.getReportConfiguration().clone() : null));
			}
			catch (CloneNotSupportedException e)
			{
			}
			
			this.setResultsFilename(report.getResultsFilename());
			this.setCompletionTime(report.getCompletionTime());
			this.setStartTime(report.getStartTime());
			this.setReportStatus(report.getReportStatus());
			// The reminder schedule, like the report URL below, is shared with the template, not
			// copied.
			this.setReminderSchedule(report.getReminderSchedule());
			this.setFilterString(report.getFilterString());
			this.setFilterOverride(report.getFilterOverride());
			this.setFormatOverride(report.getFormatOverride());
			// Approvals get a new HashSet, but the ReportApproval objects in it are shared with
			// the template.
			this.setReportApprovals(report.getReportApprovals() != null ? new HashSet<ReportApproval>(report.getReportApprovals()) : null);
			this.setReportUrl(report.getReportUrl());
			// The user is copied into a new DefaultUser, so the two reports do not share it.
			this.setUser((report.getUser() != null) ? new DefaultUser(report.getUser()) : null);
			this.setResultsSize(report.getResultsSize());
			this.setDiscardOnEmptyOverride(report.getDiscardOnEmptyOverride());
		}
	}
	
	/**
	 * Generates an audit message for the reportApprovals of this report.
	 * @return A text representation of this report's approvals for use in an audit message.
	 */
	private String getApprovalsAuditMessage()
	{
		StringBuffer strbf = new StringBuffer();
		// Approval messages are joined with the multivalue separator, in the set's iteration
		// order. Example: approvals A and B give A, then the separator, then B. Null or empty
		// approvals give the empty-multivalue placeholder.
		if(this.getReportApprovals() != null && this.getReportApprovals().size() > 0)
		{
			for(ReportApproval approval : this.getReportApprovals())
			{
				if(strbf.length() > 0)
				{
					strbf.append(Strings.MULTIVALUE_SEPARATOR_AUDIT_VALUE);
				}
				strbf.append(approval.getAuditMessage());
			}
		}
		else
		{
			strbf.append(Strings.EMPTY_MULTIVALUE_SEPARATOR_VALUE);
		}
		
		return(strbf.toString());
	}
	
	/* (non-Javadoc)
	 * @see com.bellator.identity.common.data.AbstractDataObject#getAuditMessageValues()
	 */
	@Override
	protected Object[] getAuditMessageValues() {
		// There are three values in a fixed order: configuration name, category name and approvals
		// text. A missing configuration or category yields the NA placeholder.
		return(
			new Object[]
			{
				(this.getReportConfiguration() != null ? this.getReportConfiguration().getName() : Strings.NA_VALUE),
				(this.getReportConfiguration() != null && this.getReportConfiguration().getCategory() != null ? this.getReportConfiguration().getCategory().getName() : Strings.NA_VALUE),
				getApprovalsAuditMessage()
			});
	}
	
	/**
	 * Returns the URL for this report.
	 * @return The {@link URL} of this report.
	 */
	@Override	
	public URL getReportUrl() {
		return reportUrl;
	}

	/**
	 * Sets the URL for this report.
	 * @param reportUrl The {@link URL} of this report.
	 */
	@Override
	public void setReportUrl(URL reportUrl) {
		this.reportUrl = reportUrl;
	}
}
