/*
 * Parses the first line of a stream as a comma-separated list of name::value filters and builds a
 * DefaultReport whose one parameter group holds a ReportParameter per filter. readReport resolves
 * each name through NamedReportFieldFilter and derives the operator from the '!' or '?' markers.
 * It hands each value to getFieldValue, which converts it through ReportParameterUtil and, for
 * date fields that fail that conversion, falls back to convertSmartDate. A _grouping_ entry sets
 * the group operator, which defaults to AND. The start time and time zone overrides only affect
 * smart dates.
 */
package com.bellator.identity.common.reporting.persistence.stringfilter;

import com.bellator.common.logging.LoggingObject;
import com.bellator.identity.common.reporting.DefaultReport;
import com.bellator.identity.common.reporting.Groupable;
import com.bellator.identity.common.reporting.Report;
import com.bellator.identity.common.reporting.ReportFieldDataType;
import com.bellator.identity.common.reporting.ReportFieldOperator;
import com.bellator.identity.common.reporting.ReportParameter;
import com.bellator.identity.common.reporting.ReportParameterGroup;
import com.bellator.identity.common.reporting.ReportParameterGroupingOperator;
import com.bellator.identity.common.reporting.ReportParameterUtil;
import com.bellator.identity.common.reporting.persistence.ReportReadException;
import com.bellator.identity.common.reporting.persistence.ReportReader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

/**
 * String-filter report reader.  This reader can read reports saved in the string<br>
 * filter format.
 */
public class StringFilterReportReader extends LoggingObject implements ReportReader {
		
	public Report readReport(InputStream is) throws ReportReadException {
		return readReport(is, null, null);
	}
	
	/**
	 * Returns a report with no parameters set when the stream is empty, and lines after the first
	 * are ignored. Example: '!source_user::5|7,_grouping_::OR' yields one NOT_EQUALS parameter on
	 * USER_ID with two values, inside an OR group.
	 */
	public Report readReport(InputStream is, Date startTimeOverride, TimeZone tzOverride) throws ReportReadException {
		Report report = null;
		BufferedReader reader = null;
		
		try {
			report = new DefaultReport();
			
			// Decodes with the platform default charset, the same one the writer's getBytes uses.
			// Closing this reader in the finally block also closes the caller's stream.
			reader = new BufferedReader(new InputStreamReader(is instanceof BufferedInputStream ? is : new BufferedInputStream(is)));
			String filterLine = reader.readLine();
			
			if (filterLine != null) {
				// String.split drops trailing empty strings, so a trailing comma adds no filter.
				// An empty entry in the middle, as in 'a,,b', still reaches the '::' check and is
				// rejected.
				String[] filters = filterLine.split(StringFilterConstants.FILTER_SEPARATOR);
				if (isTraceEnabled()) { trace((filters != null ? filters.length : 0) + " filters found"); }
				String[] filterKeyValue = null;
				NamedReportFieldFilter namedFilter = null;
				ReportParameterGroup paramGroup = new ReportParameterGroup();
				Collection<Groupable> params = new ArrayList<Groupable>();
				ReportParameter param = null;
				ReportFieldOperator operator = ReportFieldOperator.EQUALS; 
				
				for (String filter : filters) {
					if (isTraceEnabled()) { trace("Processing filter: " + filter); }
					
					filterKeyValue = filter.split(StringFilterConstants.FILTER_VALUE_DELIMITER);
					// Exactly one '::' is required: 'x::1::2' splits into three parts and is
					// rejected. 'x::' is also rejected, because split drops its empty trailing
					// value and leaves one part.
					if (filterKeyValue.length != 2) {
						throw new ReportReadException(new IllegalArgumentException("Invalid filter declaration: " + filter));
					}
					
					// Reset for every filter because the variable outlives the loop; without the
					// reset, a '!' on one filter would also negate the filters after it.
					operator = ReportFieldOperator.EQUALS;
					if (filterKeyValue[0].indexOf(StringFilterConstants.FILTER_NEGATE_SYMBOL) >= 0) {
						operator = ReportFieldOperator.NOT_EQUALS;
						filterKeyValue[0] = filterKeyValue[0].replaceAll(StringFilterConstants.FILTER_NEGATE_SYMBOL, "");
					}
					
					// Checked after the negation marker, so a name carrying both '!' and '?' ends
					// up BETWEEN. The '?' is escaped because replaceAll takes a regular
					// expression.
					if (filterKeyValue[0].indexOf(StringFilterConstants.FILTER_BETWEEN_SYMBOL) >= 0) {
						operator = ReportFieldOperator.BETWEEN;
						filterKeyValue[0] = filterKeyValue[0].replaceAll("\\" + StringFilterConstants.FILTER_BETWEEN_SYMBOL, "");
					}
					
					namedFilter = NamedReportFieldFilter.getByName(filterKeyValue[0]);
					if (namedFilter == null) {
						// The grouping entry may appear anywhere in the list, and a later one
						// overrides an earlier one.
						if (StringFilterConstants.GROUPING_FIELD_NAME.equals(filterKeyValue[0])) {
							ReportParameterGroupingOperator groupOperator = ReportParameterGroupingOperator.valueOf(filterKeyValue[1]);
							if (groupOperator == null) {
								throw new ReportReadException(new IllegalArgumentException("Invalid grouping operation: " + filterKeyValue[1]));	
							}
							if (isTraceEnabled()) { trace("Found grouping operator: " + groupOperator); }
							paramGroup.setGroupingOperator(groupOperator);
						} else {
							throw new ReportReadException(new IllegalArgumentException("Invalid filter name: " + filterKeyValue[0]));
						}
					} else {
						param = new ReportParameter();
						param.setField(namedFilter.getField());
						param.setOperator(operator);
						
						// Only a '|' after the first character causes a split. The pattern is
						// escaped because an unescaped '|' would match the empty string between
						// every character.
						if (filterKeyValue[1].indexOf(StringFilterConstants.FILTER_MULTIVALUE_DELIMETER) > 0) {
							String[] strValues = filterKeyValue[1].split("\\" + StringFilterConstants.FILTER_MULTIVALUE_DELIMETER);
							Collection<Serializable> values = new ArrayList<Serializable>(strValues.length);
							for (int i = 0; i < strValues.length; i++) {
								// getFieldValue may switch the parameter to BETWEEN for a smart
								// date, which replaces any negation set above.
								values.add(getFieldValue(strValues[i], param, startTimeOverride, tzOverride));
							}
							param.setValue(values.toArray(new Serializable[0]));
						} else {
							param.setValue(getFieldValue(filterKeyValue[1], param, startTimeOverride, tzOverride));
						}
						params.add(param);
					}					
				}
				
				if (paramGroup.getGroupingOperator() == null) {
					// If no explicit grouping was specified on the list of filters, default to AND filtering.
					paramGroup.setGroupingOperator(ReportParameterGroupingOperator.AND);
				}
				
				paramGroup.setParameters(params);
				report.setParameters(paramGroup);
			} 
		} catch (IOException e) {
			// Only I/O errors are wrapped here; an IllegalArgumentException from value conversion
			// or convertSmartDate leaves readReport unwrapped.
			throw new ReportReadException(e);
		} finally {
			if (reader != null) {
				try { reader.close(); } catch (IOException e) { warn("Error closing reader", e); }
			}
		}
		
		return report;
	}
	
	/**
	 * Turns a window name such as 'TODAY%UTC' into a two-element array holding the start and end
	 * dates. The zone override wins over the '%' suffix, and the suffix wins over the default
	 * zone. Both bounds are measured from the override start time or, without one, the current
	 * time. Example, LAST_MONTH at 15 March 10:30: start is truncated to 1 March 00:00:00.000,
	 * then moved back one month to 1 February. End is that start plus one month minus one
	 * millisecond, the last millisecond of February.
	 */
	private Date[] convertSmartDate(String smartDateStr, Date startTimeOverride, TimeZone tzOverride) {
		String[] valueAndTimeZone = smartDateStr.split(StringFilterConstants.SMART_DATE_TIMEZONE_SEPARATOR);
		TimeZone tz = null;
		if (tzOverride == null) {
			if (valueAndTimeZone.length == 2) {
				tz = TimeZone.getTimeZone(valueAndTimeZone[1]);
			}
			
			if (tz == null) {
				tz = TimeZone.getDefault();
			}
		} else {
			tz = tzOverride;
		}
		
		if (isTraceEnabled()) { trace("Converting smart date, string is: " + smartDateStr); }
		
		Calendar startTime = Calendar.getInstance(tz);
		if (startTimeOverride != null ) {
			startTime.setTime(startTimeOverride);
		}
		
		Calendar endTime = Calendar.getInstance(tz);
		// End starts as a copy of the reference time, so windows that end now need only their
		// start moved; LAST_HOUR, for example, runs from one hour ago to now.
		endTime.setTime(startTime.getTime());
		
		// Some branches accept any value that is a prefix of the constant name and others need an
		// exact match, so the order of these checks decides which window a shortened name selects.
		if (StringFilterConstants.SMART_DATE_LAST_24_HOURS.startsWith(valueAndTimeZone[0])) {
			startTime.add(Calendar.DATE, -1);
		} else if (StringFilterConstants.SMART_DATE_PRIOR_24_HOURS.equals(valueAndTimeZone[0])) {
			// Each PRIOR window covers the span just before the matching LAST window; here it runs
			// from two days ago to one day ago.
			endTime.add(Calendar.DATE, -1);
			startTime.add(Calendar.DATE, -2);
		} else if (StringFilterConstants.SMART_DATE_LAST_7_DAYS.equals(valueAndTimeZone[0])) {
			startTime.add(Calendar.DATE, -7);
		} else if (StringFilterConstants.SMART_DATE_PRIOR_7_DAYS.equals(valueAndTimeZone[0])) {
			endTime.add(Calendar.DATE, -7);
			startTime.add(Calendar.DATE, -14);
		} else if (StringFilterConstants.SMART_DATE_LAST_HOUR.startsWith(valueAndTimeZone[0])) {
			startTime.add(Calendar.HOUR_OF_DAY, -1);
		} else if (StringFilterConstants.SMART_DATE_PRIOR_HOUR.equals(valueAndTimeZone[0])) {
			endTime.add(Calendar.HOUR_OF_DAY, -1);
			startTime.add(Calendar.HOUR_OF_DAY, -2);
		} else if (StringFilterConstants.SMART_DATE_LAST_SIX_HOURS.startsWith(valueAndTimeZone[0])) {
			startTime.add(Calendar.HOUR_OF_DAY, -6);
		} else if (StringFilterConstants.SMART_DATE_PRIOR_SIX_HOURS.startsWith(valueAndTimeZone[0])) {
			endTime.add(Calendar.HOUR_OF_DAY, -6);
			startTime.add(Calendar.HOUR_OF_DAY, -12);
		} else if (StringFilterConstants.SMART_DATE_LAST_MONTH.startsWith(valueAndTimeZone[0])) {
			startTime.set(Calendar.MILLISECOND, 0);
			startTime.set(Calendar.SECOND, 0);
			startTime.set(Calendar.MINUTE, 0);
			startTime.set(Calendar.HOUR_OF_DAY, 0);
			startTime.set(Calendar.DAY_OF_MONTH, 1);
			startTime.add(Calendar.MONTH, -1);
			endTime.setTime(startTime.getTime());
			endTime.add(Calendar.MONTH, 1);
			endTime.add(Calendar.MILLISECOND, -1);
		} else if (StringFilterConstants.SMART_DATE_PRIOR_MONTH.startsWith(valueAndTimeZone[0])) {
			startTime.set(Calendar.MILLISECOND, 0);
			startTime.set(Calendar.SECOND, 0);
			startTime.set(Calendar.MINUTE, 0);
			startTime.set(Calendar.HOUR_OF_DAY, 0);
			startTime.set(Calendar.DAY_OF_MONTH, 1);
			startTime.add(Calendar.MONTH, -2);
			endTime.setTime(startTime.getTime());
			endTime.add(Calendar.MONTH, 1);
			endTime.add(Calendar.MILLISECOND, -1);
		} else if (StringFilterConstants.SMART_DATE_TODAY.startsWith(valueAndTimeZone[0])) {
			startTime.set(Calendar.MILLISECOND, 0);
			startTime.set(Calendar.SECOND, 0);
			startTime.set(Calendar.MINUTE, 0);
			startTime.set(Calendar.HOUR_OF_DAY, 0);
			endTime.setTime(startTime.getTime());
			endTime.add(Calendar.DATE, 1);
			endTime.add(Calendar.MILLISECOND, -1);
		} else if (StringFilterConstants.SMART_DATE_YESTERDAY.startsWith(valueAndTimeZone[0])) {
			startTime.set(Calendar.MILLISECOND, 0);
			startTime.set(Calendar.SECOND, 0);
			startTime.set(Calendar.MINUTE, 0);
			startTime.set(Calendar.HOUR_OF_DAY, 0);
			startTime.add(Calendar.DATE, -1);
			
			endTime.setTime(startTime.getTime());			
			endTime.add(Calendar.DATE, 1);
			endTime.add(Calendar.MILLISECOND, -1);
		} else if (StringFilterConstants.SMART_DATE_THIS_MONTH.equals(valueAndTimeZone[0])) {
			startTime.setTime(endTime.getTime());
			startTime.set(Calendar.MILLISECOND, 0);
			startTime.set(Calendar.SECOND, 0);
			startTime.set(Calendar.MINUTE, 0);
			startTime.set(Calendar.HOUR_OF_DAY, 0);
			startTime.set(Calendar.DAY_OF_MONTH, 1);			
			endTime.setTime(startTime.getTime());
			endTime.add(Calendar.MONTH, 1);
			endTime.add(Calendar.MILLISECOND, -1);
		} else {
			throw new IllegalArgumentException("Invalid time value: " + smartDateStr);
		}
		
		if (isTraceEnabled()) { trace("Converting smart date, tz = " + tz + ", string is: " + smartDateStr + ", value is " + startTime.getTime() + " - " + endTime.getTime()); }

		return new Date[] {startTime.getTime(), endTime.getTime()};
	}
	
	/**
	 * Tries the ordinary conversion for the parameter's field first. Only when that throws
	 * IllegalArgumentException on a DATE field is the text read as a smart date, and the operator
	 * is then forced to BETWEEN because the result is a start and end pair. For any other field
	 * type the original exception is rethrown.
	 */
	private Serializable getFieldValue(String strValue, ReportParameter param, Date startTimeOverride, TimeZone tzOverride) {
		Serializable value = null;
		
		try {
			value = ReportParameterUtil.getNativeValueForField(strValue, param.getField());
		} catch (IllegalArgumentException e) {
			if (param.getField().getType() == ReportFieldDataType.DATE) {
				// If the field is a date and the value affords date-related functions, then we have a report filter that is
				// based on a relative timestamp (last 24 hours, last 7 days, etc)
				value = convertSmartDate(strValue, startTimeOverride, tzOverride);
				param.setOperator(ReportFieldOperator.BETWEEN);
			} else {
				throw e;
			}
		}
		
		return value;
	}
}
