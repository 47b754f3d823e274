package com.bellator.identity.common.data;

import com.bellator.common.annotations.Versioned;
import com.bellator.identity.common.data.jaxb.adapters.ChargePlanAdapter;

import java.util.Set;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Models the charge plan information that determines how much a subscription is
 * charged for active station information.
 */
@XmlJavaTypeAdapter(ChargePlanAdapter.class)
@Versioned
public interface ChargePlan extends SoftDeletableDataObject, Dirty {
	/**
	 * Gets the name of the charge plan.
	 *
	 * @return the name of the charge plan.
	 */
	public String getName();

	/**
	 * Specifies the name of the charge plan.
	 *
	 * @param name
	 * 		the name to give the charge plan.
	 */
	public void setName(String name);

	/**
	 * Gets the three letter ISO standard currency unit code.
	 *
	 * @return the three letter ISO standard currency unit code.
	 */
	public String getUnitCurrencyCode();

	/**
	 * Specifies the three letter ISO standard currency unit code.
	 *
	 * @param unitCurrencyCode
	 * 		the three letter ISO standard currency unit code.
	 */
	public void setUnitCurrencyCode(String unitCurrencyCode);

	/**
	 * Gets the unit cost for the prevailing currency.
	 *
	 * @return the unit cost for the prevailing currency.
	 */
	public float getUnitCost();

	/**
	 * Specifies the unit cost for the prevailing currency.
	 *
	 * @param unitCost
	 * 		the unit cost for the prevailing currency.
	 */
	public void setUnitCost(float unitCost);

	/**
	 * Gets the unit quantity for which the unit cost applies.
	 *
	 * @return the unit quantity for which the unit cost applies.
	 */
	public int getUnitQuantity();

	/**
	 * Specifies the unit quantity for which the unit cost applies.
	 *
	 * @param unitQuantity
	 * 		the unit quantity for which the unit cost applies.
	 */
	public void setUnitQuantity(int unitQuantity);

	/**
	 * Gets the unit specified by the charge plan.
	 *
	 * @return the unit specified by the charge plan.
	 */
	public MeterFactor getUnitMeter();

	/**
	 * Specifies the unit to be charged for by the charge plan.
	 *
	 * @param meter
	 * 		the unit specified by the charge plan.
	 */
	public void setUnitMeter(MeterFactor meter);

	/**
	 * Gets any discount rates that apply to the charge plan.
	 *
	 * @return any discount rates that apply to the charge plan.
	 */
	public Set<ChargePlanDiscountRate> getDiscountRates();

	/**
	 * Specifies any discount rates that apply to the charge plan.
	 *
	 * @param discountRates
	 * 		any discount rates that apply to the charge plan.
	 */
	public void setDiscountRates(Set<ChargePlanDiscountRate> discountRates);
}
