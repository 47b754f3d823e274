/*
 * Battery statistics measured in PERCENT. The shared average, peak and minimum figures are
 * extended with free-text battery and AC status strings, which are stored as given without
 * validation.
 */
package com.bellator.identity.common.data.stats;

public class BatteryStatistics extends AbstractTotalAveragePeakStatistics 
{
	private static final long serialVersionUID = -2809097253668040451L;

	private String batteryStatus;
	private String acStatus;

	public BatteryStatistics()
	{
		super( StatisticUnit.PERCENT );
	}
	
	public String getBatteryStatus() { return batteryStatus; }
	public String getAcStatus() { return acStatus; }
	public void setBatteryStatus(String batteryStatus) { this.batteryStatus = batteryStatus; }
	public void setAcStatus(String acStatus) { this.acStatus = acStatus;	}

}
