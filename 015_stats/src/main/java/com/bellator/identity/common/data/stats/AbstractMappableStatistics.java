/*
 * Flattens a set of total/average/peak statistics into a string map, with each statistic named by
 * a key prefix. Subclasses supply two arrays that are paired by index: key prefixes and
 * statistics. For example, prefix "cpu" with an average of 12.5 yields "cpuAverage" mapped to
 * "12.5". Building an object from a map is not supported.
 */
package com.bellator.identity.common.data.stats;

import com.bellator.common.util.CollectionUtil;
import com.bellator.identity.common.data.Mappable;

import java.util.HashMap;
import java.util.Map;

/**
 * Please note, this currently only handles fields of AbstractTotalAveragePeakStatistics
 * The mapped names are a reference to base fields, with specified prefix, plus token for key (Average, Peak, Min, Trend, Raw) 
 *
 */
public abstract class AbstractMappableStatistics  implements Statistic,  Mappable<String> 
{
	/**
	 * The statistics array must be at least as long as this keys array, or toMap throws
	 * ArrayIndexOutOfBoundsException. Null statistics are skipped.
	 */
	protected abstract String[] getMappableValueKeys();
	protected abstract AbstractTotalAveragePeakStatistics[] getMappableValueStatistics();
	
	@Override
	public Map<String, String> toMap() 
	{
		Map<String, String> srMap =  new HashMap<>();

		String[] prefixArray = getMappableValueKeys();
		AbstractTotalAveragePeakStatistics[] statArray = getMappableValueStatistics();

		String prefix = null;
		AbstractTotalAveragePeakStatistics stat = null;

		for ( int i=0; i < prefixArray.length; i++ )
		{
			prefix = prefixArray[i];
			stat = statArray[i];
			if ( stat != null )
			{
				// Average, peak and minimum are added only when non-null, so absent values leave
				// no key at all.
				if ( stat.getAverageUsed() != null) 
				{
					srMap.put( prefix + "Average", stat.getAverageUsed().toString() );
				}
				if ( stat.getPeakUsed() != null)
				{
					srMap.put( prefix + "Peak", stat.getPeakUsed().toString() );
				}
				if ( stat.getMinUsed() != null)
				{
					srMap.put( prefix + "Min", stat.getMinUsed().toString() );
				}
				// Unlike the value keys, Trend and Raw are always put for a non-null statistic.
				// They map to null when no Trend object is set.
				srMap.put( prefix + "Trend", stat.getTrends() != null ? CollectionUtil.join( stat.getTrends().getNormalized(), "," ) : null );
				srMap.put( prefix + "Raw", stat.getTrends() != null ? CollectionUtil.join( stat.getTrends().getRaw(), "," ) : null );
			}
		}

			return srMap;
	}

	@Override
	public void populateFromMap(Map<String, String> map) {
		// Reading back from a map is not supported; every call throws.
		throw new java.lang.UnsupportedOperationException("Not implemented");
	}

}
