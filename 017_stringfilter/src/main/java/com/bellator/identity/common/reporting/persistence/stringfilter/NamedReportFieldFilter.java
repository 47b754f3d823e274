/*
 * Maps each short lowercase name used in the string filter format to the ReportField it filters
 * on, and maps back again. The reader turns a name from a saved filter line into a field with
 * getByName. The writer picks the name for a parameter's field with getByReportField, so both
 * directions depend on the pairings declared here. Each lookup scans values() in declaration order
 * and returns the first match, or null when nothing matches.
 */
package com.bellator.identity.common.reporting.persistence.stringfilter;

import com.bellator.identity.common.reporting.ReportField;

public enum NamedReportFieldFilter {
	/**
	 * The string names are what gets persisted, so renaming one makes previously saved filter
	 * lines fail on read with an invalid filter name. No name may contain the characters the
	 * format uses as separators or markers: a comma, '::', '!', '?' or '|'.
	 */
	ACCEPTED("policy_comply", ReportField.ACCEPTED),
	CONNECTION_INCOMPLETE("connection_incomplete", ReportField.INCOMPLETE),
	DESTINATION_APPLICATION_ID("dest_app", ReportField.DESTINATION_APPLICATION_ID),
	DESTINATION_ASSET_ID("dest_computer", ReportField.DESTINATION_ASSET_ID),
	DESTINATION_ASSET_PRIORITY("dest_computer_pri", ReportField.DESTINATION_ASSET_PRIORITY),
	DESTINATION_COMPUTER_GROUP_ID ("dest_computer_group", ReportField.DESTINATION_NODE_GROUP_ID),
	COMPUTER_GROUP_ID ("computer_group", ReportField.NODE_GROUP_ID),
	DESTINATION_IP_ADDRESS("dest_computer_ip_address", ReportField.DESTINATION_IP_ADDRESS),
	DESTINATION_PORT("destination_port", ReportField.DESTINATION_PORT_ICMP_CODE),
	DESTINATION_SUBNET_ID("dest_computer_subnet", ReportField.DESTINATION_SUBNET_ID),
	HEALTH("source_health", ReportField.HEALTH_LEVEL),
	IDENTITY("source_identity", ReportField.ENABLED),
	PROTOCOL_ID("dest_app_protocol", ReportField.PROTOCOL_ID),
	SERVICELEVEL_STATUS("servicelevel_status", ReportField.SERVICE_LEVEL_STATUS),
	SOURCE_ASSET_ID("source_computer", ReportField.SOURCE_ASSET_ID),
	SOURCE_ASSET_PRIORITY("source_computer_pri", ReportField.SOURCE_ASSET_PRIORITY),
	SOURCE_COMPUTER_GROUP_ID("source_computer_group", ReportField.SOURCE_NODE_GROUP_ID),
	SOURCE_IP_ADDRESS("source_computer_ip_address", ReportField.SOURCE_IP_ADDRESS),
	SOURCE_SUBNET_ID("source_computer_subnet", ReportField.SOURCE_SUBNET_ID),
	SOURCE_USER_GROUP_ID("source_user_group", ReportField.USER_GROUP_ID),
	SOURCE_USER_ID("source_user", ReportField.USER_ID),
	STATION_GROUP_ID("station_group_id", ReportField.TRUSTEDNETWORK_ID),
	TIME("time", ReportField.TIME),
	THRESHOLD_VALUE("threshold", ReportField.THRESHOLD_VALUE),
	APPLICATION_STATUS_ON_BITS("app_want_mask", ReportField.APP_FILTER_WANT_MASK),
	APPLICATION_STATUS_OFF_BITS("app_not_want_mask", ReportField.APP_FILTER_NOT_WANT_MASK),
	COMPARE_TIME("compare_time", ReportField.COMPARE_TIME),
	DESTINATION_PROTOCOL_AND_PORT("destination_protocol_and_port", ReportField.DESTINATION_PROTOCOL_AND_PORT),
	SUMMARY_REPORT_MACHINE_ID("summary_computer", ReportField.SUMMARY_REPORT_MACHINE_ID),
	SUMMARY_REPORT_MACHINE_GROUP_ID("summary_computer_group", ReportField.SUMMARY_REPORT_MACHINE_GROUP_ID),
	SUMMARY_REPORT_USER_ID("summary_user", ReportField.SUMMARY_REPORT_USER_ID),
	SUMMARY_REPORT_USER_LOGGED_IN("summary_user_logged_in", ReportField.SUMMARY_REPORT_USER_LOGGED_IN),
	SUMMARY_REPORT_DESKTOP_APPLICATION_ID("summary_app", ReportField.SUMMARY_REPORT_DESKTOP_APPLICATION_ID),
	SUMMARY_REPORT_USER_GROUP_ID("summary_user_group", ReportField.SUMMARY_REPORT_USER_GROUP_ID),
	IS_VM("is_vm", ReportField.IS_VM),
	IS_DESKTOP("is_desktop", ReportField.IS_DESKTOP),
	OS_NAME("os_name", ReportField.OS_NAME),
	OS_DESCRIPTION("os_description", ReportField.OS_DESCRIPTION);
	
	/**
	 * Compares with equals against the stored name, so a null argument matches nothing and yields
	 * null. On null the reader checks for the grouping entry before rejecting the name.
	 */
	public static NamedReportFieldFilter getByName(String name) {
		for (NamedReportFieldFilter field : NamedReportFieldFilter.values()) {
			if (field.getName().equals(name)) {
				return field;
			}
		}
		
		return null;
	}
	
	/**
	 * Compares with ==, so the argument must be the same ReportField instance stored here. Returns
	 * null for a field with no string name, which the writer rejects with an
	 * IllegalArgumentException.
	 */
	public static NamedReportFieldFilter getByReportField(ReportField field) {
		for (NamedReportFieldFilter nrff : NamedReportFieldFilter.values()) {
			if (nrff.getField() == field) {
				return nrff;
			}
		}
		
		return null;
	}

	private final ReportField field;
	
	private final String name;

	private NamedReportFieldFilter(String name, ReportField field) {
		this.name = name;
		this.field = field;
	}

	public ReportField getField() {
		return field;
	}

	public String getName() {
		return name;
	}
}
