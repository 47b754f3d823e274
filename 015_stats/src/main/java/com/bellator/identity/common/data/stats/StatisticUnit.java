/*
 * Lists the units a statistic value can carry, each pinned to a fixed integer id through
 * `EnumIntegerId`.
 */
package com.bellator.identity.common.data.stats;

import com.bellator.identity.common.data.annotations.EnumIntegerId;

import javax.xml.bind.annotation.XmlType;

/**
 * Enumeration containing the units which can be paired with statistic values.
 */
@XmlType( name = "StatisticUnitType" )
public enum StatisticUnit {
	/**
	 * Ids run 0 to 14 in the order written, and each id is given explicitly, so reordering the
	 * constants does not change any id.
	 */
	@EnumIntegerId( id = 0 ) PERCENT,
	@EnumIntegerId( id = 1 ) BYTES,
	@EnumIntegerId( id = 2 ) SECTORS,
	@EnumIntegerId( id = 3 ) KILOBYTES,
	@EnumIntegerId( id = 4 ) MEGABYTES,
	@EnumIntegerId( id = 5 ) GIGABYTES,
	@EnumIntegerId( id = 6 ) MHZ,
	@EnumIntegerId( id = 7 ) MEGABITS,
	@EnumIntegerId( id = 8 ) HUNDREDTHS,
	@EnumIntegerId( id = 9 ) MILLISECONDS,
	@EnumIntegerId( id = 10 ) COUNT,
	@EnumIntegerId( id = 11 ) KILOBITS,
	@EnumIntegerId( id = 12 ) WATT,
	@EnumIntegerId( id = 13 ) RPM,
	@EnumIntegerId( id = 14 ) CELSIUIS;
}
