package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.ChargePlanRateAdapter;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Models the rate information associated with a charge plan.
 */
@XmlJavaTypeAdapter(ChargePlanRateAdapter.class)
public interface ChargePlanRate extends SoftDeletableDataObject {

	/**
	 * Gets the identity for the charge plan.
	 *
	 * @return the identity for the charge plan.
	 */
	public int getChargePlanId();

	/**
	 * Specifies the identity for the charge plan.
	 *
	 * @param chargePlan
	 * 		the identity for the charge plan.
	 */
	public void setChargePlanId(int chargePlan);

	/**
	 * Gets the rate cost when the previous attribute constraints are exceeded.
	 *
	 * @return the rate cost when the previous attribute constraints are
	 * exceeded.
	 */
	public float getRateCost();

	/**
	 * Specifies the rate cost when the previous attribute constraints are
	 * exceeded.
	 *
	 * @param rate
	 * 		the rate cost when the previous attribute constraints are
	 * 		exceeded.
	 */
	public void setRateCost(float rate);

	/**
	 * Gets the maximum cpu mhz for which no additional rate is charged.
	 *
	 * @return the maximum cpu mhz for which no additional rate is charged.
	 */
	public int getMaximumCpuMhz();

	/**
	 * Specifies the maximum cpu mhz for which no additional rate is charged.
	 *
	 * @param cpuMhz
	 * 		the maximum cpu mhz for which no additional rate is charged.
	 */
	public void setMaximumCpuMhz(int cpuMhz);

	/**
	 * Gets the maximum memory mb for which no additional rate is charged.
	 *
	 * @return the maximum memory mb for which no additional rate is charged.
	 */
	public int getMaximumMemoryMb();

	/**
	 * Specifies the maximum memory mb for which no additional rate is charged.
	 *
	 * @param memoryMb
	 * 		the maximum memory mb for which no additional rate is charged.
	 */
	public void setMaximumMemoryMb(int memoryMb);

	/**
	 * Gets the maximum storage gb for which no additional rate is charged.
	 *
	 * @return the maximum storage gb for which no additional rate is charged.
	 */
	public int getMaximumStorageGb();

	/**
	 * Specifies the maximum storage gb for which no additional rate is charged.
	 *
	 * @param storageGb
	 * 		the maximum storage gb for which no additional rate is charged.
	 */
	public void setMaximumStorageGb(int storageGb);
}
