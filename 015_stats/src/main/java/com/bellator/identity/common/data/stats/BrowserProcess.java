/*
 * Describes one browser process: its title, identifiers, tab, frames per second, and CPU, memory
 * and network statistics. toMap flattens these into a string map for transport, adding each scalar
 * only when it is present. Each statistic is then expanded by addStatToMap under a short prefix.
 * Building an object back from a map is not supported.
 */
package com.bellator.identity.common.data.stats;

import com.bellator.common.util.CollectionUtil;
import com.bellator.identity.common.data.Identifiable;
import com.bellator.identity.common.data.Mappable;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class BrowserProcess <T> extends AbstractUserStatistic <T> implements Identifiable<Integer>, Mappable<String> 
{
	private String	title;
	private Integer	id;
	private Integer processId;

	private	Float framesPerSecond;
	private	CpuStatistics	cpuStatistics;
	private	MemoryStatistics memoryStatistics;
	private NetworkThroughputStatistics networkStatistics;	
	private Integer tabId;
	
	/**
	 * Writes one statistic under statPrefix with the suffixes Avg, Max and Min. For example, CPU
	 * statistics with an average of 12.5 and a peak of 40.0 give "cpuAvg"="12.5" and
	 * "cpuMax"="40.0". These suffixes differ from the Average/Peak keys used by
	 * AbstractMappableStatistics. A null statistic adds nothing.
	 */
	private void  addStatToMap( Map<String, String> map, final AbstractTotalAveragePeakStatistics stat, final String statPrefix )
	{
		if ( stat != null )
		{
			if ( stat.getAverageUsed() != null) 
			{
				map.put( statPrefix + "Avg", stat.getAverageUsed().toString() );
			}
			if ( stat.getPeakUsed() != null)
			{
				map.put( statPrefix + "Max", stat.getPeakUsed().toString() );
			}
			if ( stat.getMinUsed() != null)
			{
				map.put( statPrefix + "Min", stat.getMinUsed().toString() );
			}
	
			// Trend and Raw keys are written only when the Trend object and its data are non-null,
			// so a missing trend leaves no key rather than a null value.
			if ( stat.getTrends() != null )
			{
				if ( stat.getTrends().getNormalized() != null )
				{
					map.put( statPrefix + "Trend", CollectionUtil.join( stat.getTrends().getNormalized(), "," ) );
				}
				if ( stat.getTrends().getRaw() != null )
				{
					map.put( statPrefix + "Raw", CollectionUtil.join( stat.getTrends().getRaw(), "," ) );
				}
			}
		}
		
	}
		
	
	public Integer getTabId() {
		return tabId;
	}
	public void setTabId(Integer tabId) {
		this.tabId = tabId;
	}
	public Map<String,String> toMap() 
	{
		Map<String,String> map = new HashMap<String, String>();
		// isNotEmpty rejects both null and "", so a blank title is omitted entirely.
		if ( StringUtils.isNotEmpty( getTitle() ) )
		{
			map.put( "title",  getTitle() );
		}
		if ( getId() != null )
		{
			map.put( "id", getId().toString() );
		}
		if ( getTabId() != null )
		{
			map.put( "tabid", getTabId().toString() );
		}
		if ( getProcessId() != null )
		{
			map.put( "pid", getProcessId().toString() );
		}
		if ( getFramesPerSecond() != null )
		{
			map.put( "fps", getFramesPerSecond().toString() );
		}
		// The statistics are written after the scalar keys. Their prefixed keys ("netAvg",
		// "cpuMax" and so on) cannot collide with "title", "id", "tabid", "pid" or "fps".
		addStatToMap( map, getNetworkStatistics(), "net" );
		addStatToMap(map, getCpuStatistics(), "cpu");
		addStatToMap(map, getMemoryStatistics(), "mem");
		
		return map;
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException 	{
		return super.clone();
	}
	
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }

	public Integer getId() { return id; }
	public void setId(Integer id) { this.id = id; }

	public Integer getProcessId() { return processId; }
	public void setProcessId(Integer processId) { this.processId = processId; }

	public Float getFramesPerSecond() { return framesPerSecond; }
	public void setFramesPerSecond(Float framesPerSecond) { this.framesPerSecond = framesPerSecond; }

	public CpuStatistics getCpuStatistics() { return cpuStatistics; }
	public void setCpuStatistics(CpuStatistics cpuStatistics) {	this.cpuStatistics = cpuStatistics; }

	public MemoryStatistics getMemoryStatistics() {	return memoryStatistics; }
	public void setMemoryStatistics(MemoryStatistics memoryStatistics) { this.memoryStatistics = memoryStatistics; }

	public NetworkThroughputStatistics getNetworkStatistics() {	return networkStatistics; }
	public void setNetworkStatistics(NetworkThroughputStatistics networkStatistics) { this.networkStatistics = networkStatistics; }

	@Override
	public void populateFromMap(Map<String, String> map) {
		throw new java.lang.UnsupportedOperationException("Not implemented");
	}
}
