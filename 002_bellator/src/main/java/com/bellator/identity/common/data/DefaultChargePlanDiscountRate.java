/*
 * Holds one discount tier of a charge plan, linked by chargePlanId, with a percentage and the
 * minimum unit quantity at which it applies. It can be marshalled as ChargePlanDiscountRateType.
 * equals and hashCode use ObjectUtil's annotation-based helpers over the three annotated getters,
 * and setValues copies another rate after the superclass has copied its own state.
 */
package com.bellator.identity.common.data;

import com.bellator.common.annotations.AffectsEquals;
import com.bellator.common.annotations.AffectsHashCode;
import com.bellator.common.util.ObjectUtil;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ChargePlanDiscountRateType")
public class DefaultChargePlanDiscountRate extends AbstractSoftDeletableDataObject implements ChargePlanDiscountRate
{

	private int chargePlanId;
	private int discountPercent;
	private int minimumUnitQuantity;

	public DefaultChargePlanDiscountRate()
	{

	}

	public DefaultChargePlanDiscountRate(ChargePlanDiscountRate chargePlanDiscountRate)
	{

		setValues(chargePlanDiscountRate);
	}

	@Override
	@AffectsEquals
	@AffectsHashCode
	public int getChargePlanId()
	{
		return chargePlanId;
	}

	@Override
	public void setChargePlanId(int chargePlanId)
	{
		this.chargePlanId = chargePlanId;
	}

	@Override
	@AffectsEquals
	@AffectsHashCode
	public int getDiscountPercent()
	{
		return discountPercent;
	}

	@Override
	public void setDiscountPercent(int discountPercent)
	{

		this.discountPercent = discountPercent;
	}

	@Override
	@AffectsEquals
	@AffectsHashCode
	public int getMinimumUnitQuantity()
	{

		return minimumUnitQuantity;
	}

	@Override
	public void setMinimumUnitQuantity(int minimumUnitQuantity)
	{

		this.minimumUnitQuantity = minimumUnitQuantity;
	}

	@Override
	public void setValues(DataObject object, boolean override)
	{

		// Inherited state is copied even when the argument is not a ChargePlanDiscountRate, and in
		// that case nothing else changes.
		super.setValues(object, override);

		if (object instanceof ChargePlanDiscountRate)
		{
			setChargePlanId(((ChargePlanDiscountRate) object).getChargePlanId());
			setDiscountPercent(((ChargePlanDiscountRate) object).getDiscountPercent());
			setMinimumUnitQuantity(((ChargePlanDiscountRate) object).getMinimumUnitQuantity());
		}
	}

	@Override
	public boolean equals(Object object)
	{
		return ObjectUtil.equalsViaAnnotations(this, object);
	}

	@Override
	public int hashCode()
	{
		return ObjectUtil.hashCodeViaAnnotations(this);
	}

	@Override
	protected Object[] getAuditMessageValues()
	{
		// The plan id is left out, so a rate's audit text shows only its percentage and minimum
		// quantity.
		return new Object[] { getDiscountPercent(), getMinimumUnitQuantity() };
	}
}
