package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.CustomReportAdapter;
import com.bellator.identity.common.export.ExportFormat;
import com.bellator.identity.common.export.Exportable;

import java.util.Set;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Models the information that defines a custom report component.
 */
@XmlJavaTypeAdapter(CustomReportAdapter.class)
public interface CustomReport extends AuditableDataObject, Exportable {

	/**
	 * Gets the name of the custom report.
	 *
	 * @return the name of the custom report.
	 */
	public String getName();

	/**
	 * Specifies the name of the custom report.
	 *
	 * @param name
	 * 		the name of the custom report.
	 */
	public void setName(String name);

	/**
	 * Gets the description of the custom report.
	 *
	 * @return the description of the custom report.
	 */
	public String getDescription();

	/**
	 * Specifies the description of the custom report.
	 *
	 * @param description
	 * 		the description of the custom report.
	 */
	public void setDescription(String description);

	/**
	 * Gets the category of the custom report.
	 *
	 * @return the category of the custom report.
	 */
	public ReportCategory getCategory();

	/**
	 * Specifies the category of the custom report.
	 *
	 * @param category
	 * 		the category of the custom report.
	 */
	public void setCategory(ReportCategory category);

	/**
	 * Gets the template location of the custom report.
	 *
	 * @return the template location of the custom report.
	 */
	public String getTemplateFilename();

	/**
	 * Specifies the template location of the custom report.
	 *
	 * @param templateFilename
	 * 		the template location of the custom report.
	 */
	public void setTemplateFilename(String templateFilename);

	/**
	 * Gets the reply-to address used for the custom report.
	 *
	 * @return the reply-to address used for the custom report.
	 */
	public String getReplyToAddress();

	/**
	 * Specifies the reply-to address used for the custom report.
	 *
	 * @param replyToAddress
	 * 		the reply-to address used for the custom report.
	 */
	public void setReplyToAddress(String replyToAddress);

	/**
	 * Gets a comma delimited list of email addresses to which any pending
	 * reminders will be sent.
	 *
	 * @return a comma delimited list of email addresses to which any pending
	 *         reminders will be sent.
	 */
	public String getEmailAddresses();

	/**
	 * Specifies a comma delimited list of email addresses to which any pending
	 * reminders will be sent.
	 *
	 * @param emailAddresses
	 * 		a comma delimited list of email addresses to which any pending
	 * 		reminders will be sent.
	 */
	public void setEmailAddresses(String emailAddresses);

	/**
	 * Gets a flag indicating whether the report will not be generated if no
	 * data exists.
	 *
	 * @return a flag indicating whether the report will not be generated if no
	 *         data exists.
	 */
	public boolean isDiscardIfEmpty();

	/**
	 * Specifies a flag indicating whether the report will not be generated if no
	 * data exists.
	 *
	 * @param discardIfEmpty
	 * 		a flag indicating whether the report will not be generated if no
	 * 		data exists.
	 */
	public void setDiscardIfEmpty(boolean discardIfEmpty);

	/**
	 * Gets the schedule of the custom report.
	 *
	 * @return the schedule of the custom report.
	 */
	public StorableJob getSchedule();

	/**
	 * Specifies the schedule of the custom report.
	 *
	 * @param schedule
	 * 		the schedule of the custom report.
	 */
	public void setSchedule(StorableJob schedule);

	/**
	 * Gets a flag indicating whether reminders will be sent.
	 *
	 * @return a flag indicating whether reminders will be sent.
	 */
	public boolean isSendReminders();

	/**
	 * Specifies a flag indicating whether reminders will be sent.
	 *
	 * @param sendReminders
	 * 		a flag indicating whether reminders will be sent.
	 */
	public void setSendReminders(boolean sendReminders);

	/**
	 * Gets the time interval in milliseconds prior to when an approval is
	 * automatically granted for approvers.
	 *
	 * @return the time interval in milliseconds prior to when an approval is
	 *         automatically granted for approvers.
	 */
	public int getApprovalWaitInterval();

	/**
	 * Specifies the time interval in milliseconds prior to when an approval is
	 * automatically granted for approvers.
	 *
	 * @param approvalWaitInterval
	 * 		the time interval in milliseconds prior to when an approval is
	 * 		automatically granted for approvers.
	 */
	public void setApprovalWaitInterval(int approvalWaitInterval);

	/**
	 * Gets the approving users for the custom report.
	 *
	 * @return the approving users for the custom report.
	 */
	public Set<ReportApprover> getReportApprovers();

	/**
	 * Specifies the approving users for the custom report.
	 *
	 * @param approvers
	 * 		the approving users for the custom report.
	 */
	public void setReportApprovers(Set<ReportApprover> approvers);

	/**
	 * Gets the filter to be applied to the custom report.
	 *
	 * @return the filter to be applied to the custom report.
	 */
	public ReportFilter getReportFilter();

	/**
	 * Specifies the filter to be applied to the custom report.
	 *
	 * @param reportFilter
	 * 		the filter to be applied to the custom report.
	 */
	public void setReportFilter(ReportFilter reportFilter);

	/**
	 * Gets any additional filters that apply to the custom report output.
	 *
	 * @return any additional filters that apply to the custom report output.
	 */
	public String getAdditionalFilters();

	/**
	 * Specifies any additional filters that apply to the custom report output.
	 *
	 * @param additionalFilters
	 * 		any additional filters that apply to the custom report output.
	 */
	public void setAdditionalFilters(String additionalFilters);

	/**
	 * Gets a flag indicating if the report will be approved when a non empty set
	 * of data results.
	 *
	 * @return a flag indicating if the report will be approved when a non empty
	 *         set of data results.
	 */
	public boolean isAlertIfNotEmpty();

	/**
	 * Specifies a flag indicating if the report will be approved when a non empty
	 * set of data results.
	 *
	 * @param alertIfNonEmpty
	 * 		a flag indicating if the report will be approved when a non empty
	 * 		set of data results.
	 */
	public void setAlertIfNotEmpty(boolean alertIfNonEmpty);

	/**
	 * Gets the message displayed to an approver when a non empty set
	 * of data results.
	 *
	 * @return the message displayed to an approver when a non empty set
	 *         of data results.
	 */
	public String getAlertMessage();

	/**
	 * Specifies the message displayed to an approver when a non empty set
	 * of data results.
	 *
	 * @param alertMessage
	 * 		the message displayed to an approver when a non empty set
	 * 		of data results.
	 */
	public void setAlertMessage(String alertMessage);

	/**
	 * Gets the JSON query sent to the report API; when set, the report is exported through the
	 * API instead of its template.
	 *
	 * @return the API query, or null
	 */
	public String getApiQuery();

	/**
	 * Specifies the JSON query sent to the report API.
	 *
	 * @param apiQuery the API query, or null
	 */
	public void setApiQuery(String apiQuery);

	/**
	 * Gets a flag indicating if the report supports specifying a time filter.
	 *
	 * @return a flag indicating if the report supports specifying a time filter.
	 */
	public boolean isTimeFilterSupported();

	/**
	 * Specifies a flag indicating if the report supports specifying a time filter.
	 *
	 * @param timeFilterSupported
	 * 		a flag indicating if the report supports specifying a time filter.
	 */
	public void setTimeFilterSupported(boolean timeFilterSupported);

	/**
	 * Gets a flag indicating if the report supports specifying a trusted
	 * network filter.
	 *
	 * @return a flag indicating if the report supports specifying a trusted
	 *         network filter.
	 */
	public boolean isTrustedNetworkFilterSupported();

	/**
	 * Specifies a flag indicating if the report supports specifying a trusted
	 * network filter.
	 *
	 * @param trustedNetworkFilterSupported
	 * 		a flag indicating if the report supports specifying a trusted
	 * 		network filter.
	 */
	public void setTrustedNetworkFilterSupported(boolean trustedNetworkFilterSupported);

	/**
	 * Gets a flag indicating if the report supports specifying a report filter.
	 *
	 * @return a flag indicating if the report supports specifying a report filter.
	 */
	public boolean isReportFilterSupported();

	/**
	 * Specifies a flag indicating if the report supports specifying a report
	 * filter.
	 *
	 * @param reportFilterSupported
	 * 		a flag indicating if the report supports specifying a report filter.
	 */
	public void setReportFilterSupported(boolean reportFilterSupported);

	/**
	 * Gets the minimum version of the hub required by the custom report.
	 *
	 * @return the minimum version of the hub required by the custom report.
	 */
	public Float getMinimumHubVersion();

	/**
	 * Specifies the minimum version of the hub required by the custom report.
	 *
	 * @param minimumHubVersion
	 * 		the minimum version of the hub required by the custom report.
	 */
	public void setMinimumHubVersion(Float minimumHubVersion);

	/**
	 * Gets the name of each parameter known by the custom report.
	 *
	 * @return the name of each parameter known by the custom report.
	 */
	public Set<CustomReportParameter> getRequiredParameters();

	/**
	 * Specifies the name of each parameter known by the custom report.
	 *
	 * @param parameters
	 * 		the name of each parameter known by the custom report.
	 */
	public void setRequiredParameters(Set<CustomReportParameter> parameters);

	/**
	 * Gets the bytes occupied by the report template file.
	 *
	 * @return the bytes occupied by the report template file.
	 */
	public long getTemplateSize();

	/**
	 * Specifies the bytes occupied by the report template file.
	 *
	 * @param templateSize
	 * 		the bytes occupied by the report template file.
	 */
	public void setTemplateSize(long templateSize);

	/**
	 * Gets the number of archived reports associated with this custom report.
	 *
	 * @return the number of archived reports associated with this custom report.
	 */
	public int getNumberArchivedReports();

	/**
	 * Specifies the number of archived reports associated with this custom report.
	 *
	 * @param archivedCount
	 * 		the number of archived reports associated with this custom report.
	 */
	public void setNumberArchivedReports(int archivedCount);

	/**
	 * Gets the set of convertable formats supported by this custom report.
	 *
	 * @return the set of convertable formats supported by this custom report.
	 */
	public Set<ExportFormat> getSupportedFormats();

	/**
	 * Specifies the set of convertable formats supported by this custom report.
	 *
	 * @param formats
	 * 		the set of convertable formats supported by this custom report.
	 */
	public void setSupportedFormats(Set<ExportFormat> formats);
}
