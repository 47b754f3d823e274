/*
 * Serializes a report's filter parameters into the one-line string filter format that
 * StringFilterReportReader parses, and writes it to the given stream. writeReport first rejects
 * reports that have columns or sort parameters. It writes each ReportParameter as an optional '!',
 * the name from NamedReportFieldFilter, '::' and the value text from getFilterValue, joining the
 * filters with commas. It then appends the group operator as a _grouping_ entry. Only flat groups
 * of EQUALS or NOT_EQUALS parameters are accepted; anything else throws IllegalArgumentException.
 */
package com.bellator.identity.common.reporting.persistence.stringfilter;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.DateUtil;
import com.bellator.identity.common.reporting.Groupable;
import com.bellator.identity.common.reporting.Report;
import com.bellator.identity.common.reporting.ReportFieldDataType;
import com.bellator.identity.common.reporting.ReportFieldOperator;
import com.bellator.identity.common.reporting.ReportParameter;
import com.bellator.identity.common.reporting.ReportParameterGroup;
import com.bellator.identity.common.reporting.ReportParameterUtil;
import com.bellator.identity.common.reporting.persistence.ReportWriteException;
import com.bellator.identity.common.reporting.persistence.ReportWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.Date;

/**
 * String-filter report writer.  This writer can write reports in the string<br>
 * filter format.
 */
public class StringFilterReportWriter extends LoggingObject implements ReportWriter {
	
	/**
	 * The format stores only filters, so columns or sort parameters would be lost when the report
	 * is read back; rejecting them keeps writing and reading symmetric.
	 */
	private void validateReport(Report report) {
		if (report.getColumns() != null && report.getColumns().length > 0) {
			throw new IllegalArgumentException("Report cannot contain columns");
		}
		
		if (report.getSortParameters() != null && report.getSortParameters().length > 0) {
			throw new IllegalArgumentException("Report cannot contain sort parameters");
		}
	}
	
	/**
	 * Dates are written with DateUtil.createTimestampString and addresses as their numeric host
	 * address text. Every other type, and a DATE value that is not a Date, falls back to toString.
	 */
	private String serializableToString(Serializable value, ReportFieldDataType type) {
		String strValue = value.toString();
		
		switch (type) {
			case DATE:
				strValue = value instanceof Date ? DateUtil.createTimestampString((Date)value) : strValue; 
				break;
			case INETADDRESS:
				strValue = ((InetAddress)value).getHostAddress();
				break;
			default:
				break;
		}
		
		return strValue;
	}
	
	/**
	 * Multiple values are joined with '|': values 5 and 7 become '5|7', which the reader splits
	 * back into an array. Each element is formatted by the field's type.
	 */
	private String getFilterValue(ReportParameter param) {
		String strValue = null;
		
		if (ReportParameterUtil.isValueMultipleObjects(param.getValue())) {
			StringBuffer buf = new StringBuffer();
			Serializable[] values = (Serializable[])param.getValue();
			for (int i = 0; i < values.length; i++) {
				if (i > 0) {
					buf.append(StringFilterConstants.FILTER_MULTIVALUE_DELIMETER);
				}
				buf.append(serializableToString(values[i], param.getField().getType()));
			}
			
			strValue = buf.toString();
		} else {
			strValue = serializableToString(param.getValue(), param.getField().getType());
		}
			
		return strValue;
	}
	
	public void writeReport(Report report, OutputStream os) throws ReportWriteException {
		validateReport(report);
		
		StringBuffer filterStringBuf = new StringBuffer();
		
		if (report.getParameters() != null) {
			ReportParameterGroup paramGroup = report.getParameters();
			ReportParameter param = null;
			NamedReportFieldFilter namedFilter = null;
			
			for (Groupable grp : paramGroup.getParameters()) {
				if (!(grp instanceof ReportParameter)) {
					throw new IllegalArgumentException("Report parameters can only be of type ReportParameter");
				}
				
				param = (ReportParameter)grp;
				// Operators other than EQUALS and NOT_EQUALS have no marker on write, so they are
				// refused rather than saved as plain equality.
				if (param.getOperator() != ReportFieldOperator.EQUALS && param.getOperator() != ReportFieldOperator.NOT_EQUALS) {
					throw new IllegalArgumentException("Invalid operator " + param.getOperator() + " for field " + param.getField() + ".  Only " + ReportFieldOperator.EQUALS + " and " + ReportFieldOperator.NOT_EQUALS + " supported");
				}
				
				namedFilter = NamedReportFieldFilter.getByReportField(param.getField());
				if (namedFilter == null) {
					throw new IllegalArgumentException("No NamedReportFieldFilter found for field " + param.getField());
				}
				
				if (filterStringBuf.length() > 0) {
					filterStringBuf.append(StringFilterConstants.FILTER_SEPARATOR);
				}
				if (param.getOperator() == ReportFieldOperator.NOT_EQUALS) {
					filterStringBuf.append(StringFilterConstants.FILTER_NEGATE_SYMBOL);
				}
				filterStringBuf.append(namedFilter.getName());
				filterStringBuf.append(StringFilterConstants.FILTER_VALUE_DELIMITER);
				filterStringBuf.append(getFilterValue(param));
			}
			
			// Add the grouping operator as the last filter
			filterStringBuf.append(StringFilterConstants.FILTER_SEPARATOR);
			filterStringBuf.append(StringFilterConstants.GROUPING_FIELD_NAME);
			filterStringBuf.append(StringFilterConstants.FILTER_VALUE_DELIMITER);
			filterStringBuf.append(paramGroup.getGroupingOperator().toString());
		}
		
		try {
			// Encodes with the platform default charset, matching the reader. The stream is not
			// flushed or closed here, so that is left to the caller.
			os.write(filterStringBuf.toString().getBytes());
		} catch (IOException e) {
			throw new ReportWriteException(e);
		}
	}
}
