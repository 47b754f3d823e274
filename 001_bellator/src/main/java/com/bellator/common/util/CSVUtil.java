package com.bellator.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads comma separated values (RFC 4180): fields are separated by commas and records by line
 * breaks (CRLF, LF or CR); a field in double quotes may hold commas, line breaks and doubled
 * double quotes ("") for a double quote. Empty lines are skipped.
 */
public final class CSVUtil {

	private CSVUtil() {
	}

	/**
	 * Reads every record of the stream; the stream is read to its end but left open.
	 *
	 * @param is the text, in the platform's default encoding
	 * @return one array of fields per record
	 * @throws ParseException for a quote that is not closed or text after a closing quote; the
	 *             error offset is the character position in the text
	 */
	public static String[][] parse(InputStream is) throws IOException, ParseException {
		Reader reader = new BufferedReader(new InputStreamReader(is));
		List<String[]> records = new ArrayList<String[]>();
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean inQuotes = false;
		boolean afterQuotes = false;
		boolean recordStarted = false;
		int quoteStart = -1;
		int position = -1;
		int c;
		while ((c = reader.read()) >= 0) {
			position++;
			if (inQuotes) {
				if (c == '"') {
					reader.mark(1);
					int next = reader.read();
					if (next == '"') {
						position++;
						field.append('"');
					} else {
						if (next >= 0) {
							reader.reset();
						}
						inQuotes = false;
						afterQuotes = true;
					}
				} else {
					field.append((char) c);
				}
			} else if (c == ',') {
				fields.add(field.toString());
				field.setLength(0);
				afterQuotes = false;
				recordStarted = true;
			} else if (c == '\r' || c == '\n') {
				if (c == '\r') {
					reader.mark(1);
					int next = reader.read();
					if (next == '\n') {
						position++;
					} else if (next >= 0) {
						reader.reset();
					}
				}
				if (recordStarted || field.length() > 0 || afterQuotes) {
					fields.add(field.toString());
					records.add(fields.toArray(new String[fields.size()]));
				}
				fields.clear();
				field.setLength(0);
				afterQuotes = false;
				recordStarted = false;
			} else if (afterQuotes) {
				throw new ParseException("Text after a closing quote", position);
			} else if (c == '"') {
				if (field.length() > 0) {
					throw new ParseException("Quote inside an unquoted field", position);
				}
				inQuotes = true;
				quoteStart = position;
			} else {
				field.append((char) c);
			}
		}
		if (inQuotes) {
			throw new ParseException("Quoted field not closed", quoteStart);
		}
		if (recordStarted || field.length() > 0 || afterQuotes) {
			fields.add(field.toString());
			records.add(fields.toArray(new String[fields.size()]));
		}
		return records.toArray(new String[records.size()][]);
	}
}
