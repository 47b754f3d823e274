/*
 * Common shape for usage statistics: a unit, an optional allocated total, and average, peak and
 * minimum usage. The trend is kept both as a Trend object and as a bare normalized array.
 * Subclasses fix the unit by calling the protected one-argument constructor. Only minUsed, unit,
 * totalAllocated and averageUsed carry AffectsEquals and AffectsHashCode. peakUsed, trend and
 * trends carry no such marks.
 */
package com.bellator.identity.common.data.stats;

import com.bellator.common.annotations.AffectsEquals;
import com.bellator.common.annotations.AffectsHashCode;

import javax.xml.bind.annotation.XmlType;

@XmlType(name="AbstractTotalAveragePeakStatisticsType")
public abstract class AbstractTotalAveragePeakStatistics extends AbstractStatistics
{
	private static final long serialVersionUID = -8983975386898776376L;

	private	StatisticUnit	unit;
	private	Double	totalAllocated;		// if applicable
	private	Double	averageUsed;
	private	Double	peakUsed;
	private Double	minUsed;
	private double[]	trend;
	private Trend trends;
	
	/**
	 * Leaves the unit null. A no-argument constructor is what JAXB needs in order to instantiate
	 * subclasses.
	 */
	protected AbstractTotalAveragePeakStatistics () { }
	
	protected AbstractTotalAveragePeakStatistics( StatisticUnit unit )
	{
		this.unit = unit;
	}

	
	@AffectsEquals
	@AffectsHashCode
	public Double getMinUsed() { return minUsed; }
	public void setMinUsed(Double minUsed) { this.minUsed = minUsed; }

	@AffectsEquals
	@AffectsHashCode
	public StatisticUnit  getUnit() {	return unit; }
	public void setUnit(StatisticUnit unit) { this.unit = unit;	}
	
	@AffectsEquals
	@AffectsHashCode
	public Double getTotalAllocated() { return totalAllocated;	}
	public void setTotalAllocated(Double totalAllocated) { this.totalAllocated = totalAllocated; }

	
	@AffectsEquals
	@AffectsHashCode
	public Double getAverageUsed()	{ return averageUsed; }
	public void setAverageUsed(Double averageUsed)	{ this.averageUsed = averageUsed; }

	public Double getPeakUsed() { return peakUsed; }
	public void setPeakUsed(Double peakUsed) {	this.peakUsed = peakUsed; }

	/**
	 * setTrend takes the bare array while setTrends takes the Trend object; the names differ only
	 * by the trailing s. Each stores the reference passed in.
	 */
	public Trend getTrends() { return trends; }
	public void setTrend(double[] normalized) {	this.trend = normalized; }
	public double[] getTrend() { return trend; }	
	public void setTrends(Trend trend) { this.trends = trend; }
}
