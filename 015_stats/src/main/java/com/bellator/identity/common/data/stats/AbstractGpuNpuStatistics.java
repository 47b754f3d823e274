/*
 * Mutable bean holding separate core and memory usage summaries for one GPU or NPU device. Each
 * side has an average, a peak and a minimum, plus a Trend object and a bare double array. One
 * unit, a model name, a hardware id and a string details map apply to the device as a whole. Every
 * setter stores the reference it is given, with no copying or validation.
 */
package com.bellator.identity.common.data.stats;

import java.util.Map;

public class  AbstractGpuNpuStatistics implements Statistic
{

	private String model;
	private Double coreAverageUsed;
	private Double corePeakUsed;
	private Double coreMinUsed;
	/**
	 * coreTrends holds the Trend object while coreTrend holds a bare array. The two are set
	 * through different setters, and nothing here keeps them consistent.
	 */
	private Trend coreTrends;
	private double[] coreTrend;
	private Double memAverageUsed;
	private Double memPeakUsed;
	private Double memMinUsed;
	private Trend memTrends;
	private double[] memTrend;
	/**
	 * There is a single unit field, so core and memory figures have no separate units.
	 */
	private StatisticUnit unit;
	private String hardwareId;
	private Map<String, String> detailsMap;
	
	public StatisticUnit getUnit() { return unit; }
	public void setUnit(StatisticUnit unit) { this.unit = unit; }

	public String getHardwareId() {	return hardwareId; }
	public void setHardwareId(String hardwareId) { this.hardwareId = hardwareId; }

	public Map<String, String> getDetailsMap() { return detailsMap; }
	/**
	 * The map is stored as given, so later changes made by the caller show through getDetailsMap.
	 */
	public void setDetailsMap(Map<String, String> detailsMap) {	this.detailsMap = detailsMap; }

	public Double getMemAverageUsed() {	return memAverageUsed; }
	public void setMemAverageUsed(Double memAverageUsed) { this.memAverageUsed = memAverageUsed; }

	public Double getMemPeakUsed() { return memPeakUsed; }
	public void setMemPeakUsed(Double memPeakUsed) { this.memPeakUsed = memPeakUsed; }

	public Double getMemMinUsed() {	return memMinUsed; }
	public void setMemMinUsed(Double memMinUsed) { this.memMinUsed = memMinUsed; }

	public Trend getMemTrends() { return memTrends; }
	public void setMemTrends(Trend memTrends) {	this.memTrends = memTrends; }

	public double[] getMemTrend() { return memTrend; }
	public void setMemTrend(double[] memTrend) { this.memTrend = memTrend; }

	public Double getCoreAverageUsed() { return coreAverageUsed; }
	public void setCoreAverageUsed(Double coreAverageUsed) { this.coreAverageUsed = coreAverageUsed; }

	public Double getCorePeakUsed() { return corePeakUsed; }
	public void setCorePeakUsed(Double corePeakUsed) { this.corePeakUsed = corePeakUsed; }

	public Double getCoreMinUsed() { return coreMinUsed; }
	public void setCoreMinUsed(Double coreMinUsed) { this.coreMinUsed = coreMinUsed; }

	public Trend getCoreTrends() { return coreTrends; }
	public void setCoreTrends(Trend trends) { this.coreTrends = trends; }


	public double[] getCoreTrend() { return coreTrend; }
	/**
	 * Stores the array itself rather than a copy, so writes the caller makes afterwards are
	 * visible through getCoreTrend.
	 */
	public void setCoreTrend(double[] normalized) {	this.coreTrend = normalized; }

	
	public String getModel() { return model; }
	public void setModel(String model) { this.model = model; }


}
