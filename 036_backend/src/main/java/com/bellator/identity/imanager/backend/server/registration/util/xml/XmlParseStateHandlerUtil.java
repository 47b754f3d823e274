package com.bellator.identity.imanager.backend.server.registration.util.xml;

import com.bellator.identity.common.data.stats.StatisticUnit;
import com.bellator.identity.common.data.stats.SummaryReport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for XML parsing used by state handlers.
 */
public class XmlParseStateHandlerUtil {
	
	private static final Logger LOG = LoggerFactory.getLogger(XmlParseStateHandlerUtil.class);
	
	/**
	 * @param parseConfig the current parsing configuration
	 * @param currentReport the current summary report being parsed
	 * @param currentValues the current trend values
	 * @return a "stretched" list where certain values would be repeated to reach the expected length in minutes based on the overall start and end times of the current report
	 */
	public static List<Double> extendTrendValues(ParseConfiguration parseConfig, SummaryReport currentReport, List<Double> currentValues) {
		// When no expansion happens, the caller gets back the same list instance it passed in.
		List<Double> newValues = currentValues;
		if (parseConfig.forceMinuteSamples && currentValues != null && currentValues.size() > 0) {
			// Converts the millisecond span to whole minutes. For example, 3,600,000 ms gives 60.
			float reportLengthMin = Math.round((currentReport.getEndDate().getTime() - currentReport.getStartDate().getTime()) / 60000.0f);
			if (reportLengthMin <= 1440) { // don't expand greater than 1 day
				// determine if there are equal sized samples
				int sampleLengthMin = Math.round(reportLengthMin / currentValues.size());
				// At one minute or less per sample, no stretching is needed and the input list is
				// returned unchanged.
				if (sampleLengthMin > 1) {
					int fullSamples = ((int)reportLengthMin / sampleLengthMin);
					// This counts the values left over after those that fill the report at full
					// sample length. For example, 60 minutes with 13 values gives fullSamples 12
					// and a remainder of 1.
					int sampleRemainMin = currentValues.size() - fullSamples;
					
					if (LOG.isDebugEnabled()) {
						LOG.debug("Attempting to extend trend values.  Report start {}, end {},  length {}, # samples {}, sample length min {}, sample remainder {}", 
							currentReport.getStartDate().getTime(), currentReport.getEndDate().getTime(), reportLengthMin, currentValues.size(), 
							sampleLengthMin, sampleRemainMin);
					}
					
					// make a copy of the current values so that we can remove them as we go
					currentValues = new ArrayList<Double>(currentValues); 
					newValues = new ArrayList<Double>(currentValues.size() * sampleLengthMin);
					// first, let's repeat the first n sample as necessary
					Iterator<Double> cvIt = currentValues.iterator();
					Double sample = null;
					while (cvIt.hasNext()) {
						sample = cvIt.next();
						for (int i = 0; i < sampleLengthMin; i++) {
							newValues.add(sample);
						}
						// Removing each used value leaves the iterator on the first value not yet
						// repeated, which the remainder step reads next.
						cvIt.remove();
						
						// are we done with equal sized samples
						if (newValues.size() == (sampleLengthMin * fullSamples)) {
							break;
						}
					}
					
					// if there is a bit left, add the last sample that number of times
					if (sampleRemainMin > 0) {
						sample = cvIt.next();
						for (int i = 0; i < sampleRemainMin; i++) {
							newValues.add(sample);
						}
						cvIt.remove();
						
						// double-check
						if (cvIt.hasNext()) {
							LOG.warn("Excessive short samples found, current: " + currentValues + ", currently extended: " + newValues + 
								", report start " + currentReport.getStartDate() + ", end " + currentReport.getEndDate() + ", sample length: " + sampleLengthMin);
						}
					}
				}
			} else {
				LOG.warn("Not expanding trends, report length is " + reportLengthMin + " seconds");
			}
		}
		
		return newValues;
	}
	
	/**
	 * Strings together a list from a raw string
	 * 
	 * @param rawString the raw string (comma-separated)
	 * @param unit the units of the stats represented by the values in the list
	 * @return a list of doubles
	 */
	public static List<Double> rawTrendStringToList(ParseConfiguration parseConfig, SummaryReport currentReport, String rawString, StatisticUnit unit) {
		String[] values = StringUtils.splitPreserveAllTokens(rawString, ",");
		List<Double> trendList = new ArrayList<Double>(values.length);
		for (int i = 0; i < values.length; i++) {
			// Empty tokens become null, so "1,,3" gives 1, null, 3. Nulls skip unit adjustment and
			// are repeated like any other value. A non-numeric token throws NumberFormatException.
			Double value = StringUtils.isNotEmpty(values[i]) ? Double.valueOf(values[i]) : null;
			if (unit != null && value != null) {
				value = adjustValueForUnit(parseConfig, value, unit);
			}
			trendList.add(value);
		}
		
		// extend these values, if necessary
		return extendTrendValues(parseConfig, currentReport, trendList);		
	}
	
	/**
	 * Adjusts a value based on the unit of measurement.
	 * 
	 * @param parseConfig a parse configuration instance
	 * @param value the raw value for the stat
	 * @param unit the unit of measure for the stat
	 * @return an adjusted value, if appropriate according to unit of measure
	 */
	public static Double adjustValueForUnit(ParseConfiguration parseConfig, Double value, StatisticUnit unit) {
		Double newValue = value;
		if (unit != null) {
			switch (unit) {
				case PERCENT:
					// This divides a Double by an int, so a divisor of 0 gives Infinity or NaN
					// instead of throwing.
					newValue = new Double(value / parseConfig.cpuPercentDivisor);
					break;
				
				case HUNDREDTHS:
					// For example, 2550 becomes 25.5.
					newValue = new Double(value / 100d);
					break;
				
				case MILLISECONDS:
					// For example, 1500 becomes 1.5.
					newValue = new Double(value / 1000d);
					break;
					
				// Values in any other unit are returned unchanged.
				default:
			}
		}
		return newValue;
	}

}
