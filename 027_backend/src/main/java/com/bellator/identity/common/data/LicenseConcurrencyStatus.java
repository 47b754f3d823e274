package com.bellator.identity.common.data;

/**
 * The use of a concurrent-user licence: active users lately and over the last seven days, and how
 * far the appliance is into a violation of the licensed user count.
 */
public class LicenseConcurrencyStatus {

	private int activeUsersRecent;

	private float activeUsers7DayAverage;

	private int activeUsers7DayMin;

	private int activeUsers7DayMax;

	private int violationStage;

	private int violationDays;

	private int totalDays;

	private int numUnackedViolations;

	public void setActiveUsersRecent(int activeUsersRecent) {
		this.activeUsersRecent = activeUsersRecent;
	}

	public float getActiveUsers7DayAverage() {
		return activeUsers7DayAverage;
	}

	public void setActiveUsers7DayAverage(float activeUsers7DayAverage) {
		this.activeUsers7DayAverage = activeUsers7DayAverage;
	}

	public void setActiveUsers7DayMin(int activeUsers7DayMin) {
		this.activeUsers7DayMin = activeUsers7DayMin;
	}

	public void setActiveUsers7DayMax(int activeUsers7DayMax) {
		this.activeUsers7DayMax = activeUsers7DayMax;
	}

	public void setViolationStage(int violationStage) {
		this.violationStage = violationStage;
	}

	public int getViolationDays() {
		return violationDays;
	}

	public void setViolationDays(int violationDays) {
		this.violationDays = violationDays;
	}

	public void setTotalDays(int totalDays) {
		this.totalDays = totalDays;
	}

	public void setNumUnackedViolations(int numUnackedViolations) {
		this.numUnackedViolations = numUnackedViolations;
	}
}
