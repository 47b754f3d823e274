package com.bellator.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * Date helpers: calendars, day bounds, time zone shifts, timestamp text and xsd:dateTime text.
 */
public final class DateUtil {

	/** Form written by {@link #createTimestampString(Date)}, e.g. "2015-03-01 14:05:00.000". */
	private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	/** Forms read by {@link #parseTimestampString(String)}, most precise first. */
	private static final String[] TIMESTAMP_PARSE_FORMATS = { TIMESTAMP_FORMAT, "yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

	private static final DatatypeFactory DATATYPE_FACTORY;
	static {
		try {
			DATATYPE_FACTORY = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private DateUtil() {
	}

	/**
	 * A calendar in the default time zone set to the date.
	 */
	public static Calendar getCalendar(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}

	/**
	 * Sets the given calendar fields (Calendar.HOUR_OF_DAY, Calendar.MINUTE, ...) of the date to
	 * their lowest value in the default time zone: clearing hour, minute, second and millisecond
	 * gives midnight at the start of the day.
	 */
	public static Date clearDateFields(Date date, Integer[] fields) {
		Calendar cal = getCalendar(date);
		for (int i = 0; i < fields.length; i++) {
			cal.set(fields[i].intValue(), cal.getActualMinimum(fields[i].intValue()));
		}
		return cal.getTime();
	}

	/**
	 * The first and the last millisecond of the date's day in the default time zone:
	 * 00:00:00.000 and 23:59:59.999.
	 */
	public static Date[] getStartEndDayForDate(Date date) {
		Date start = clearDateFields(date, new Integer[] { Calendar.HOUR_OF_DAY, Calendar.MINUTE,
				Calendar.SECOND, Calendar.MILLISECOND });
		Calendar end = getCalendar(start);
		end.add(Calendar.DAY_OF_YEAR, 1);
		end.add(Calendar.MILLISECOND, -1);
		return new Date[] { start, end.getTime() };
	}

	/**
	 * Shifts the date so that its wall-clock time in the source time zone equals the wall-clock
	 * time the date has in the target time zone. 12:00 UTC converted to America/New_York (default
	 * zone UTC) gives 07:00 (08:00 in summer).
	 *
	 * @param date the date
	 * @param toTimeZone the zone whose wall-clock time is wanted; null for the default time zone
	 * @param fromTimeZone the zone the result is read in; null for the default time zone
	 * @return the shifted date
	 * @throws ParseException when the shifted text cannot be read back
	 */
	public static Date convertTimeZone(Date date, TimeZone toTimeZone, TimeZone fromTimeZone) throws ParseException {
		SimpleDateFormat toFormat = new SimpleDateFormat(TIMESTAMP_FORMAT);
		toFormat.setTimeZone(toTimeZone != null ? toTimeZone : TimeZone.getDefault());
		SimpleDateFormat fromFormat = new SimpleDateFormat(TIMESTAMP_FORMAT);
		fromFormat.setTimeZone(fromTimeZone != null ? fromTimeZone : TimeZone.getDefault());
		return fromFormat.parse(toFormat.format(date));
	}

	/**
	 * Timestamp text "yyyy-MM-dd HH:mm:ss.SSS" of the date in the default time zone.
	 */
	public static String createTimestampString(Date date) {
		return new SimpleDateFormat(TIMESTAMP_FORMAT).format(date);
	}

	/**
	 * Reads timestamp text in the default time zone: "yyyy-MM-dd HH:mm:ss.SSS",
	 * "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd".
	 *
	 * @return the date; null for null text
	 * @throws ParseException when the text has none of these forms
	 */
	public static Date parseTimestampString(String str) throws ParseException {
		if (str == null) {
			return null;
		}
		String text = str.trim();
		ParseException failure = null;
		for (int i = 0; i < TIMESTAMP_PARSE_FORMATS.length; i++) {
			SimpleDateFormat format = new SimpleDateFormat(TIMESTAMP_PARSE_FORMATS[i]);
			format.setLenient(false);
			java.text.ParsePosition pos = new java.text.ParsePosition(0);
			Date date = format.parse(text, pos);
			if (date != null && pos.getIndex() == text.length()) {
				return date;
			}
			if (failure == null) {
				failure = new ParseException("Invalid timestamp: " + str, Math.max(pos.getErrorIndex(), 0));
			}
		}
		throw failure;
	}

	/**
	 * xsd:dateTime text of the date in the default time zone, with milliseconds and offset, e.g.
	 * "2015-03-01T14:05:00.000-05:00".
	 */
	public static String toXsdDateTimeType(Date date) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(date);
		return DATATYPE_FACTORY.newXMLGregorianCalendar(cal).toXMLFormat();
	}

	/**
	 * Reads xsd:dateTime text such as "2015-03-01T14:05:00Z" or "2015-03-01T14:05:00.5+01:00";
	 * without an offset the default time zone applies.
	 *
	 * @throws IllegalArgumentException when the text is not an xsd:dateTime
	 */
	public static Date parseXsdDateTimeType(String str) {
		return DATATYPE_FACTORY.newXMLGregorianCalendar(str.trim()).toGregorianCalendar().getTime();
	}
}
