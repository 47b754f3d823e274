package com.bellator.common.util;

/**
 * Running arithmetic mean of numbers.
 */
public class Averager {

	private double sum;

	private long count;

	public Averager() {
	}

	/**
	 * Adds a number to the mean.
	 */
	public void add(Number number) {
		sum += number.doubleValue();
		count++;
	}

	/**
	 * The mean of the numbers added so far; null when none was added.
	 */
	public Number getAverage() {
		return count == 0 ? null : Double.valueOf(sum / count);
	}
}
