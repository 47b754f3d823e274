/*
 * Mutable definition of a custom report: its template, e-mail delivery, schedule, approvers,
 * filters, alert settings and supported formats, serialized by JAXB as the CustomReportType XML
 * type on top of the auditable base object. Most members are plain stored properties, but the
 * time-filter and trusted-network-filter flags are derived from the required parameters whenever
 * that set is non-empty. equals and hashCode both read through the getters, so they compare those
 * derived flag values. setValues copies another CustomReport into this one, giving the copy its
 * own sets, filter and schedule where it can. getAuditMessageValues supplies the name, category,
 * approvers and filter for audit text.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.ObjectUtil;
import com.bellator.identity.common.data.jaxb.adapters.ReportApproverAdapter;
import com.bellator.identity.common.export.ExportFormat;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType(name = "CustomReportType")
public final class DefaultCustomReport extends AbstractAuditableDataObject implements CustomReport {

	private static float INITIAL_MINIMUM_HUB_VERSION = 4.5f;
	
	private String name;
	private String description;
	private ReportCategory category;
	private String templateFilename;
	private long templateSize;
	private String replyToAddress;
	private String emailAddresses;
	private StorableJob schedule;
	private boolean sendReminders;
	private int approvalWaitInterval;
	private boolean discardIfEmpty;
	private Set<ReportApprover> reportApprovers;
	private ReportFilter reportFilter;
	/**
	 * Defaults to PDF, so a report built with the no-argument constructor reports PDF until
	 * setExportFormat is called, and setExportFormat(null) clears it.
	 */
	private ExportFormat exportFormat = ExportFormat.PDF;
	private String additionalFilters;
	private boolean alertIfNotEmpty;
	private String alertMessage;
	/**
	 * Stored flag, only consulted by isTimeFilterSupported when requiredParameters is null or
	 * empty.
	 */
	private boolean timeFilterSupported;
	private boolean trustedNetworkFilterSupported;
	private boolean reportFilterSupported;
	/**
	 * Boxed so that it can be null; equals compares it with ObjectUtil.equals, and hashCode treats
	 * null as 0.
	 */
	private Float minimumHubVersion;
	/**
	 * Not compared in equals, not hashed, and not copied by setValues, so two reports that differ
	 * only in this count are equal.
	 */
	private int numArchivedReports;
	/**
	 * When non-empty, this set overrides the stored time and trusted-network flags in their
	 * getters.
	 */
	private Set<CustomReportParameter> requiredParameters;
	private Set<ExportFormat> supportedFormats;
	private String apiQuery;

	@Override
	public String getApiQuery() {
		return apiQuery;
	}

	@Override
	public void setApiQuery(String apiQuery) {
		this.apiQuery = apiQuery;
	}

	@Override
	public Set<ExportFormat> getSupportedFormats() {
		return supportedFormats;
	}

	@Override
	public void setSupportedFormats(Set<ExportFormat> supportedFormats) {
		this.supportedFormats = supportedFormats;
	}

	@Override
	public Set<CustomReportParameter> getRequiredParameters() {
		return requiredParameters;
	}

	@Override
	public void setRequiredParameters(Set<CustomReportParameter> requiredParameters) {
		this.requiredParameters = requiredParameters;
	}
	
	@Override
	public long getTemplateSize() {
		return templateSize;
	}

	@Override
	public void setTemplateSize(long templateSize) {
		this.templateSize = templateSize;
	}

	/**
	 * @return
	 * 		the minimum hub version required to run this report.
	 */
	@Override
	public Float getMinimumHubVersion() {
		return minimumHubVersion;
	}

	@Override
	public void setMinimumHubVersion(Float minimumHubVersion) {
		this.minimumHubVersion = minimumHubVersion;
	}

	@Override
	public boolean isTimeFilterSupported() {
		// A non-empty parameter set decides by itself: {START_TIME, END_TIME} gives true,
		// {START_TIME} alone gives false whatever the stored flag says, and a null or empty set
		// falls back to the stored flag.
		if( getRequiredParameters() != null && getRequiredParameters().size() > 0 ) {
			return (getRequiredParameters().contains(CustomReportParameter.END_TIME)
					&& getRequiredParameters().contains(CustomReportParameter.START_TIME));
		}
		else return timeFilterSupported;
	}

	@Override
	public void setTimeFilterSupported(boolean timeFilterSupported) {
		this.timeFilterSupported = timeFilterSupported;
	}

	@Override
	public boolean isTrustedNetworkFilterSupported() {
		if( getRequiredParameters() != null && getRequiredParameters().size() > 0 ) {
			// Same rule as the time filter: a non-empty set yields true only if it contains
			// STATION_GROUP, and the stored flag is ignored.
			return (getRequiredParameters().contains(CustomReportParameter.STATION_GROUP));
		}
		else return trustedNetworkFilterSupported;
	}

	@Override
	public void setTrustedNetworkFilterSupported(boolean trustedNetworkFilterSupported) {
		this.trustedNetworkFilterSupported = trustedNetworkFilterSupported;
	}

	@Override
	public boolean isReportFilterSupported() {
		return reportFilterSupported;
	}

	@Override
	public void setReportFilterSupported(boolean reportFilterSupported) {
		this.reportFilterSupported = reportFilterSupported;
	}

	@Override
	public String getAlertMessage() {
		return alertMessage;
	}

	@Override
	public void setAlertMessage(String alertMessage) {
		this.alertMessage = alertMessage;
	}

	@Override
	public boolean isAlertIfNotEmpty() {
		return alertIfNotEmpty;
	}

	@Override
	public void setAlertIfNotEmpty(boolean alertIfNotEmpty) {
		this.alertIfNotEmpty = alertIfNotEmpty;
	}

	@Override
	public String getAdditionalFilters() {
		return additionalFilters;
	}

	@Override
	public void setAdditionalFilters(String additionalFilters) {
		this.additionalFilters = additionalFilters;
	}

	public DefaultCustomReport() {
	}

	/**
	 * Fills every field from the given report through the one-argument setValues, so the new
	 * instance starts as a copy of that report.
	 */
	public DefaultCustomReport(CustomReport report) {
		setValues(report);
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int getApprovalWaitInterval() {
		return approvalWaitInterval;
	}

	@Override
	public void setApprovalWaitInterval(int approvalWaitInterval) {
		this.approvalWaitInterval = approvalWaitInterval;
	}

	@Override
	public ReportCategory getCategory() {
		return category;
	}

	@Override
	public void setCategory(ReportCategory category) {
		this.category = category;
	}

	@Override
	public boolean isDiscardIfEmpty() {
		return discardIfEmpty;
	}

	@Override
	public void setDiscardIfEmpty(boolean discardIfEmpty) {
		this.discardIfEmpty = discardIfEmpty;
	}

	@Override
	public String getEmailAddresses() {
		return emailAddresses;
	}

	@Override
	public void setEmailAddresses(String emailAddresses) {
		this.emailAddresses = emailAddresses;
	}

	@Override
	public String getReplyToAddress() {
		return replyToAddress;
	}

	@Override
	public void setReplyToAddress(String replyToAddress) {
		this.replyToAddress = replyToAddress;
	}

	/**
	 * In XML, approvers appear as one <approvers> wrapper element with an <approver> child per
	 * entry, each converted through ReportApproverAdapter.
	 */
	@Override
	@XmlElementWrapper(name = "approvers")
	@XmlElement(name = "approver")
	@XmlJavaTypeAdapter(ReportApproverAdapter.class)
	public Set<ReportApprover> getReportApprovers() {
		return reportApprovers;
	}

	@Override
	public void setReportApprovers(Set<ReportApprover> reportApprovers) {
		this.reportApprovers = reportApprovers;
	}

	@Override
	public StorableJob getSchedule() {
		return schedule;
	}

	@Override
	public void setSchedule(StorableJob schedule) {
		this.schedule = schedule;
	}

	@Override
	public boolean isSendReminders() {
		return sendReminders;
	}

	@Override
	public void setSendReminders(boolean sendReminders) {
		this.sendReminders = sendReminders;
	}

	@Override
	public String getTemplateFilename() {
		return templateFilename;
	}

	@Override
	public void setTemplateFilename(String templateFilename) {
		this.templateFilename = templateFilename;
	}

	@Override
	public ExportFormat getExportFormat() {
		return exportFormat;
	}

	/**
	 * @param exportFormat the exportFormat to set
	 */
	public void setExportFormat(ExportFormat exportFormat) {
		this.exportFormat = exportFormat;
	}

	@Override
	public boolean equals(Object obj) {
		
		if( this == obj ) { 
			return true;
		}
		// Tests against the CustomReport interface rather than this class, so other CustomReport
		// implementations can compare equal, provided super.equals also accepts them.
		if( !(obj instanceof CustomReport )) {
			return false;
		}

		final CustomReport report = (CustomReport) obj;
		
		// Flags go through their getters, so the time and trusted-network flags are compared as
		// derived values; two reports with different stored flags but the same non-empty required
		// parameters compare equal on those terms.
		return super.equals(obj) 
				&& ObjectUtil.equals(getName(), report.getName())
				&& ObjectUtil.equals(getDescription(), report.getDescription())
				&& ObjectUtil.equals(getCategory(), report.getCategory())
				&& ObjectUtil.equals(getTemplateFilename(), report.getTemplateFilename())
				&& ObjectUtil.equals(getReplyToAddress(), report.getReplyToAddress())
				&& ObjectUtil.equals(getEmailAddresses(), report.getEmailAddresses())
				&& ObjectUtil.equals(getSchedule(), report.getSchedule())
				&& isSendReminders() == report.isSendReminders()
				&& getApprovalWaitInterval() == report.getApprovalWaitInterval()
				&& isDiscardIfEmpty() == report.isDiscardIfEmpty()
				&& ObjectUtil.equals(getReportFilter(), report.getReportFilter())
				&& ObjectUtil.equals(getAdditionalFilters(), report.getAdditionalFilters())
				&& isAlertIfNotEmpty() == report.isAlertIfNotEmpty()
				&& ObjectUtil.equals(getAlertMessage(), report.getAlertMessage())
				&& ObjectUtil.equals(getReportApprovers(), report.getReportApprovers())
				&& ObjectUtil.equals(getExportFormat(), report.getExportFormat())
				&& ObjectUtil.equals(getMinimumHubVersion(), report.getMinimumHubVersion())
				&& isTimeFilterSupported() == report.isTimeFilterSupported()
				&& isTrustedNetworkFilterSupported() == report.isTrustedNetworkFilterSupported()
				&& isReportFilterSupported() == report.isReportFilterSupported()
				&& ObjectUtil.equals(getSupportedFormats(), report.getSupportedFormats())
				&& ObjectUtil.equals(getRequiredParameters(), report.getRequiredParameters())
				&& ObjectUtil.equals(getApiQuery(), report.getApiQuery())
				&& getTemplateSize() == report.getTemplateSize()
				;
	}

	@Override
	public int hashCode() {
		
		// XORs the hash of each compared field, with booleans adding a fixed constant only when
		// true. Two identical hashes cancel out, so a report whose name and description are the
		// same string gets nothing from that pair. templateSize is narrowed to its low 32 bits, so
		// 4294967297 hashes like 1.
		return super.hashCode()
				^ (getName() != null ? getName().hashCode() : 0)
				^ (getDescription() != null ? getDescription().hashCode() : 0)
				^ (getCategory() != null ? getCategory().hashCode() : 0)
				^ (getTemplateFilename() != null ? getTemplateFilename().hashCode() : 0)
				^ (getReplyToAddress() != null ? getReplyToAddress().hashCode() : 0)
				^ (getEmailAddresses() != null ? getEmailAddresses().hashCode() : 0)
				^ (getSchedule() != null ? getSchedule().hashCode() : 0)
				^ (isSendReminders() ? 83944 : 0)
				^ (getApprovalWaitInterval())
				^ (isDiscardIfEmpty() ? 83945 : 0)
				^ (isAlertIfNotEmpty() ? 2395922 : 0)
				^ (getAdditionalFilters() != null ? getAdditionalFilters().hashCode() : 0)
				^ (getReportApprovers() != null ? getReportApprovers().hashCode() : 0)
				^ (getAlertMessage() != null ? getAlertMessage().hashCode() : 0)
				^ (getReportFilter() != null ? getReportFilter().hashCode() : 0)
				^ (getExportFormat() != null ? getExportFormat().hashCode() : 0)
				^ (isTimeFilterSupported() ? 929293 : 0)
				^ (getMinimumHubVersion() != null ? getMinimumHubVersion().hashCode() : 0)
				^ (isTrustedNetworkFilterSupported() ? 34842 : 0)
				^ (isReportFilterSupported() ? 723742 : 0)
				^ (getSupportedFormats() != null ? getSupportedFormats().hashCode() : 0)
				^ (getRequiredParameters() != null ? getRequiredParameters().hashCode() : 0)
				^ (getApiQuery() != null ? getApiQuery().hashCode() : 0)
				^ ((int)getTemplateSize())
				;
	}

	@Override
	public void setValues(DataObject obj, boolean resetOwnedObjects) {
		
		// Base fields are copied first. The report-specific fields follow only when obj is a
		// CustomReport; otherwise only the base fields change. resetOwnedObjects is passed only to
		// the base call.
		super.setValues(obj, resetOwnedObjects);
		
		if( obj instanceof CustomReport) {
			
			final CustomReport report = (CustomReport) obj;

			setName(report.getName());
			setDescription(report.getDescription());
			setCategory(report.getCategory());
			setTemplateFilename(report.getTemplateFilename());
			setReplyToAddress(report.getReplyToAddress());
			setEmailAddresses(report.getEmailAddresses());
			// Clones the schedule so the two reports never share one job object. If clone throws
			// CloneNotSupportedException, setSchedule is skipped and this report keeps its
			// previous schedule.
			try {
				setSchedule(report.getSchedule() != null ? (StorableJob) report.getSchedule().clone() : null);
			} catch (CloneNotSupportedException e) {
				// do nothing
			}
			setSendReminders(report.isSendReminders());
			setApprovalWaitInterval(report.getApprovalWaitInterval());
			setDiscardIfEmpty(report.isDiscardIfEmpty());
			// A new HashSet means adding or removing approvers on either report does not affect
			// the other, but the ReportApprover elements themselves are shared.
			setReportApprovers(report.getReportApprovers() != null ? new HashSet<ReportApprover>(report.getReportApprovers()) : null);
			setExportFormat(report.getExportFormat());
			setAdditionalFilters(report.getAdditionalFilters());
			// Copies the filter into a new DefaultReportFilter whatever the source's
			// implementation type; null stays null.
			setReportFilter(report.getReportFilter() != null ? new DefaultReportFilter(report.getReportFilter()) : null);
			setAlertIfNotEmpty(report.isAlertIfNotEmpty());
			setAlertMessage(report.getAlertMessage());
			// Copies the source's derived values into the stored flags. Because the required
			// parameters are copied too, the copy's getters return the same values as the
			// source's.
			setTimeFilterSupported(report.isTimeFilterSupported());
			setTrustedNetworkFilterSupported(report.isTrustedNetworkFilterSupported());
			setReportFilterSupported(report.isReportFilterSupported());
			setMinimumHubVersion(report.getMinimumHubVersion());
			// Required parameters and supported formats also get their own HashSet copies, so
			// later changes to the source's sets do not leak into this report.
			setRequiredParameters(report.getRequiredParameters() != null ? new HashSet<CustomReportParameter>(report.getRequiredParameters()) : null);
			setSupportedFormats(report.getSupportedFormats()!= null ? new HashSet<ExportFormat>(report.getSupportedFormats()) : null);
			setTemplateSize(report.getTemplateSize());
			setApiQuery(report.getApiQuery());
		}
	}
	
	/**
	 * Joins each approver's audit message with the audit separator, for example approvers A and B
	 * give A, separator, B, in the set's iteration order. A null or empty approver set yields the
	 * empty multivalue placeholder instead.
	 */
	private String getApproversAuditMessage() {
		
		final StringBuffer strbf = new StringBuffer();
		
		if( getReportApprovers() != null && getReportApprovers().size() > 0 ) {
			
			for( ReportApprover approver : getReportApprovers()) {
				// The separator is added only before the second and later entries, so there is
				// none leading or trailing.
				if( strbf.length() > 0 ) {
					strbf.append(Strings.MULTIVALUE_SEPARATOR_AUDIT_VALUE);
				}
				strbf.append(approver.getAuditMessage());
			}
		}
		else {
			strbf.append(Strings.EMPTY_MULTIVALUE_SEPARATOR_VALUE);
		}
		
		return strbf.toString();
	}
	

	@Override
	protected Object[] getAuditMessageValues() {

		// Category and report filter fall back to the NA placeholder when null, while the name is
		// passed as is and can be null.
		return new Object[] { 
				getName(),
				getCategory() != null ? getCategory().getName() : Strings.NA_VALUE,
				getApproversAuditMessage(),
				getReportFilter() != null ? getReportFilter().getName() : Strings.NA_VALUE
		};
	}

	@Override
	public ReportFilter getReportFilter() {
		return reportFilter;
	}

	@Override
	public void setReportFilter(ReportFilter reportFilter) {
		this.reportFilter = reportFilter;
	}

	/**
	 * Plain stored count, kept out of equality, hashing and copying as noted on the field.
	 */
	@Override
	public int getNumberArchivedReports() {
		return numArchivedReports;
	}

	@Override
	public void setNumberArchivedReports(int numArchivedReports) {
		this.numArchivedReports = numArchivedReports;
	}

}
