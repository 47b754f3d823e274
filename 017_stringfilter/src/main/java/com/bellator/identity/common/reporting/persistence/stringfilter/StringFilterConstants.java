/*
 * Holds the tokens of the one-line string filter format shared by the reader and writer. Filters
 * are joined by commas and each is written as name::value. A '!' in the name negates the filter, a
 * '?' selects a range, '|' joins several values, and a _grouping_ entry carries the group
 * operator. The smart date names are relative time windows accepted as date values, optionally
 * followed by '%' and a time zone ID.
 */
package com.bellator.identity.common.reporting.persistence.stringfilter;

public class StringFilterConstants {

	public static final String FILTER_SEPARATOR = ",";
	
	public static final String FILTER_VALUE_DELIMITER = "::";
	
	public static final String FILTER_NEGATE_SYMBOL = "!";
	
	public static final String FILTER_MULTIVALUE_DELIMETER = "|";
	
	public static final String GROUPING_FIELD_NAME = "_grouping_";
	
	public static final String FILTER_BETWEEN_SYMBOL = "?";
	
	public static final String SMART_DATE_TIMEZONE_SEPARATOR = "%";
	public static final String SMART_DATE_LAST_HOUR = "LAST_HOUR";
	public static final String SMART_DATE_PRIOR_HOUR = "PRIOR_HOUR";
	public static final String SMART_DATE_LAST_SIX_HOURS = "LAST_SIX_HOURS";
	public static final String SMART_DATE_PRIOR_SIX_HOURS  = "PRIOR_SIX_HOURS";
	public static final String SMART_DATE_LAST_24_HOURS = "LAST_24_HOURS";
	public static final String SMART_DATE_PRIOR_24_HOURS = "PRIOR_24_HOURS";
	public static final String SMART_DATE_TODAY = "TODAY";
	public static final String SMART_DATE_YESTERDAY = "YESTERDAY";
	public static final String SMART_DATE_PRIOR_DAY = "PRIOR_DAY";
	public static final String SMART_DATE_LAST_7_DAYS = "LAST_7_DAYS";
	public static final String SMART_DATE_PRIOR_7_DAYS = "PRIOR_7_DAYS";
	public static final String SMART_DATE_THIS_MONTH = "THIS_MONTH";
	public static final String SMART_DATE_LAST_MONTH = "LAST_MONTH";
	public static final String SMART_DATE_PRIOR_MONTH = "PRIOR_MONTH";
}
