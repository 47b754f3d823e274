package com.bellator.common.util;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * A span of time from a start to an end instant, both included, in milliseconds since the epoch.
 */
public class TimeInterval implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long epochStartMs;

	private final long epochEndMs;

	public TimeInterval(long epochStartMs, long epochEndMs) {
		this.epochStartMs = epochStartMs;
		this.epochEndMs = epochEndMs;
	}

	public TimeInterval(Date start, Date end) {
		this(start.getTime(), end.getTime());
	}

	public TimeInterval(Calendar start, Calendar end) {
		this(start.getTimeInMillis(), end.getTimeInMillis());
	}

	public long getEpochStartMs() {
		return epochStartMs;
	}

	public long getEpochEndMs() {
		return epochEndMs;
	}

	/**
	 * The length, end minus start, in milliseconds.
	 */
	public long getSizeMs() {
		return epochEndMs - epochStartMs;
	}

	/**
	 * Tells whether the instant lies within the interval, bounds included.
	 */
	public boolean contains(Date date) {
		return date.getTime() >= epochStartMs && date.getTime() <= epochEndMs;
	}

	/**
	 * Tells whether the other interval lies wholly within this one.
	 */
	public boolean contains(TimeInterval other) {
		return other.epochStartMs >= epochStartMs && other.epochEndMs <= epochEndMs;
	}

	/**
	 * The span both intervals cover; null when they do not meet.
	 */
	public TimeInterval getIntersection(TimeInterval other) {
		long start = Math.max(epochStartMs, other.epochStartMs);
		long end = Math.min(epochEndMs, other.epochEndMs);
		return start <= end ? new TimeInterval(start, end) : null;
	}

	@Override
	public String toString() {
		return new Date(epochStartMs) + " - " + new Date(epochEndMs);
	}
}
