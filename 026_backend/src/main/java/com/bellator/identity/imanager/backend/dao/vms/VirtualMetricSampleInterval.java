/*
 * Fixed sample lengths for metric queries, each stored in seconds; for example ONE_HOUR is 60 × 60
 * = 3600 and SIX_HOURS is 6 × 3600 = 21600.
 */
package com.bellator.identity.imanager.backend.dao.vms;

public enum VirtualMetricSampleInterval {
	
	TWENTY_SECONDS (20),
	ONE_MINUTE (60),
	TWO_MINUTES (120),
	THREE_MINUTES (180),
	FIVE_MINUTES (300),
	ONE_HOUR (3600),
	SIX_HOURS (21600),
	ONE_DAY (86400);

	final int sampleLengthInSeconds;

	private VirtualMetricSampleInterval(int sampleLengthInSeconds) {
		this.sampleLengthInSeconds = sampleLengthInSeconds;
	}

	public int getSampleLengthInSeconds() {
		return sampleLengthInSeconds;
	}

}
