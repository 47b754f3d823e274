package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.ChargePlanDiscountRateAdapter;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Models the discount rate information associated with a charge plan.
 */
@XmlJavaTypeAdapter(ChargePlanDiscountRateAdapter.class)
public interface ChargePlanDiscountRate extends SoftDeletableDataObject {
	/**
	 * Gets the identity for the charge plan.
	 *
	 * @return the identity for the charge plan.
	 */
	public int getChargePlanId();

	/**
	 * Specifies the identity for the charge plan.
	 *
	 * @param chargePlanId
	 * 		the identity for the charge plan.
	 */
	public void setChargePlanId(int chargePlanId);

	/**
	 * Gets the discount percentage amount.
	 *
	 * @return the discount percentage amount.
	 */
	public int getDiscountPercent();

	/**
	 * Specifies the discount percentage amount.
	 *
	 * @param discountPercent
	 * 		the discount percentage amount.
	 */
	public void setDiscountPercent(int discountPercent);

	/**
	 * Gets the minimum unit quantity for which a discount will apply.
	 *
	 * @return the minimum unit quantity for which a discount will apply.
	 */
	public int getMinimumUnitQuantity();

	/**
	 * Specifies the minimum unit quantity for which a discount will apply.
	 *
	 * @param minimumUnitQuantity
	 * 		the minimum unit quantity for which a discount will apply.
	 */
	public void setMinimumUnitQuantity(int minimumUnitQuantity);
}
