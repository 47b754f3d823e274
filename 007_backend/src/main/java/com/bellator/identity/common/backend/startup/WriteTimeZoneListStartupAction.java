/*
 * Writes a sorted list of the time zone IDs known both to the JVM and to an external listing
 * program, one per line, to a configured file made readable by everyone. getPerlTimeZones runs the
 * program and collects each output line. onStartup keeps only the JVM IDs found in that set. The
 * file is written only after the program has succeeded, so a failure there leaves any existing
 * file untouched.
 */
package com.bellator.identity.common.backend.startup;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.RuntimeUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class WriteTimeZoneListStartupAction extends LoggingObject implements StartupAction {

	private String timeZoneListPath;
	private String perlTimeZoneListExecPath;

	public String getPerlTimeZoneListExecPath() {
		return perlTimeZoneListExecPath;
	}

	public void setPerlTimeZoneListExecPath(String perlTimeZoneListExecPath) {
		this.perlTimeZoneListExecPath = perlTimeZoneListExecPath;
	}

	public String getTimeZoneListPath() {
		return timeZoneListPath;
	}

	public void setTimeZoneListPath(String timeZoneListPath) {
		this.timeZoneListPath = timeZoneListPath;
	}

	/**
	 * Throws IllegalStateException when no program path is set. Duplicate output lines collapse
	 * into one entry, and lines are kept exactly as printed, without trimming.
	 */
	private Set<String> getPerlTimeZones() throws IOException, InterruptedException {
		Set<String> perlTimeZones = new HashSet<String>();
		if(this.getPerlTimeZoneListExecPath() != null) {
			if(this.isTraceEnabled()) {
				this.trace("Executing: " + this.getPerlTimeZoneListExecPath());
			}
			StringBuffer out = new StringBuffer();
			RuntimeUtil.executeCommand(new String[]{this.getPerlTimeZoneListExecPath()}, null, out, null, true, null);
			BufferedReader in = new BufferedReader(new StringReader(out.toString()));
			String tz = null;
			while((tz = in.readLine()) != null) {
				if(this.isTraceEnabled()) {
					this.trace("Found perl timezone: "+ tz);
				}
				perlTimeZones.add(tz);
			}
			in.close();			
			return perlTimeZones;
		} else {
			throw new IllegalStateException("Perl TimeZone exec path not defined");
		}
	}
	
	@Override
	public void onStartup() throws Exception {
		Set<String> perlTimeZones = this.getPerlTimeZones();
		
		BufferedWriter writer = null;
		try {
			File tzFile = new File(this.getTimeZoneListPath());
			// FileWriter truncates any existing file and writes in the platform default charset.
			writer = new BufferedWriter(new FileWriter(tzFile));
			List<String> tzIds =Arrays.asList(TimeZone.getAvailableIDs());
			// Arrays.asList gives a fixed-size list that can still be sorted in place, which makes
			// the output order alphabetical.
			Collections.sort(tzIds);
			@SuppressWarnings("unused")
			Date now = new Date();
			TimeZone tz = null;
			for(String tzId : tzIds) { 
				// Matching is exact, so an ID the program prints with extra whitespace is left
				// out.
				if(perlTimeZones.contains(tzId)) {
					writer.write(tzId);
					writer.newLine();
				}
			}
			writer.flush();
			// Grants read access to all users, not only the owner.
			tzFile.setReadable(true,false);
		} finally {
			// The writer is closed even if writing fails; it is null only when opening the file
			// failed.
			if(writer != null) {
				writer.close();
			}
		}		
	}
}
