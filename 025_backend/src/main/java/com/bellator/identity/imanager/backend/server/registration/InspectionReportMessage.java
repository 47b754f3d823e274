/*
 * Adds a summary report and a remote address to the base message fields. Both are plain properties
 * with no checks, so either may be null.
 */
package com.bellator.identity.imanager.backend.server.registration;

import com.bellator.identity.common.data.stats.SummaryReport;

import java.net.InetAddress;

/**
 * Message carrying an inspection summary report and a remote address.
 */
public class InspectionReportMessage extends AbstractMessage {
	private static final long serialVersionUID = 683699698996528300L;

	private SummaryReport report;
	/**
	 * InetAddress is serializable, so the address is carried along when the message is serialized.
	 */
	private InetAddress remoteAddress;

	public SummaryReport getReport() {
		return report;
	}

	public void setReport(SummaryReport inspectionReport) {
		this.report = inspectionReport;
	}

	public InetAddress getRemoteAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(InetAddress remoteInetAddress) {
		this.remoteAddress = remoteInetAddress;
	}

}
