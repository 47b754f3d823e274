/*
 * Holds one priced rate of a charge plan, linked by chargePlanId: a cost and the maximum CPU in
 * MHz, memory in MB and storage in GB that the rate covers. It can be marshalled as
 * ChargePlanRateType. equals and hashCode use ObjectUtil's annotation-based helpers over the
 * annotated getters, so the float cost counts in both. setValues copies these five values after
 * the superclass has copied its own state.
 */
package com.bellator.identity.common.data;

import com.bellator.common.annotations.AffectsEquals;
import com.bellator.common.annotations.AffectsHashCode;
import com.bellator.common.util.ObjectUtil;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ChargePlanRateType")
public class DefaultChargePlanRate extends AbstractSoftDeletableDataObject implements ChargePlanRate
{

	private int chargePlanId;
	private float rateCost;
	private int maximumCpuMhz;
	private int maximumMemoryMb;
	private int maximumStorageGb;

	public DefaultChargePlanRate()
	{

	}

	/**
	 * All values come through setValues; a null argument fails its instanceof check, so only the
	 * superclass handles it.
	 */
	public DefaultChargePlanRate(ChargePlanRate chargePlanRate)
	{

		setValues(chargePlanRate);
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
	public float getRateCost()
	{
		return rateCost;
	}

	@Override
	public void setRateCost(float rateCost)
	{

		this.rateCost = rateCost;
	}

	@Override
	@AffectsEquals
	@AffectsHashCode
	public int getMaximumCpuMhz()
	{

		return maximumCpuMhz;
	}

	@Override
	public void setMaximumCpuMhz(int maximumCpuMhz)
	{

		this.maximumCpuMhz = maximumCpuMhz;
	}

	@Override
	@AffectsEquals
	@AffectsHashCode
	public int getMaximumMemoryMb()
	{

		return maximumMemoryMb;
	}

	@Override
	public void setMaximumMemoryMb(int maximumMemoryMb)
	{

		this.maximumMemoryMb = maximumMemoryMb;
	}

	@Override
	@AffectsEquals
	@AffectsHashCode
	public int getMaximumStorageGb()
	{

		return maximumStorageGb;
	}

	@Override
	public void setMaximumStorageGb(int maximumStorageGb)
	{

		this.maximumStorageGb = maximumStorageGb;
	}

	@Override
	public void setValues(DataObject object, boolean override)
	{

		// Inherited state is copied first and is copied even when the argument is not a
		// ChargePlanRate; only a ChargePlanRate overwrites the five values below.
		super.setValues(object, override);

		if (object instanceof ChargePlanRate)
		{
			setChargePlanId(((ChargePlanRate) object).getChargePlanId());
			setRateCost(((ChargePlanRate) object).getRateCost());
			setMaximumCpuMhz(((ChargePlanRate) object).getMaximumCpuMhz());
			setMaximumMemoryMb(((ChargePlanRate) object).getMaximumMemoryMb());
			setMaximumStorageGb(((ChargePlanRate) object).getMaximumStorageGb());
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

		// The plan id is left out of the audit values, and the four numbers are boxed in the order
		// cost, CPU, memory, storage.
		return new Object[] { getRateCost(), getMaximumCpuMhz(), getMaximumMemoryMb(), getMaximumStorageGb() };
	}

}
