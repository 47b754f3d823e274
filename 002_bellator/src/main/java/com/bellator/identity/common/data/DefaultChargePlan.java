/*
 * Holds a charge plan and can be marshalled as ChargePlanType: a name, currency code, cost for a
 * given quantity of a metered unit, a set of discount rates and a status id. equals and hashCode
 * go through ObjectUtil's annotation-based helpers, and every getter that holds plan data carries
 * @AffectsEquals and @AffectsHashCode. setValues copies another plan's values into this one, after
 * the superclass has copied its own state.
 */
package com.bellator.identity.common.data;

import com.bellator.common.annotations.AffectsEquals;
import com.bellator.common.annotations.AffectsHashCode;
import com.bellator.common.util.ObjectUtil;
import com.bellator.identity.common.data.jaxb.adapters.ChargePlanDiscountRateAdapter;

import java.util.Set;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.functors.CloneTransformer;

@XmlType(name = "ChargePlanType")
public class DefaultChargePlan extends AbstractSoftDeletableDataObject implements ChargePlan
{

	private String name;
	private String unitCurrencyCode;
	private float unitCost;
	private int unitQuantity;
	private MeterFactor unitMeter;
	private Set<ChargePlanDiscountRate> discountRates;
	private int dirtyStatusId;

	public DefaultChargePlan()
	{

	}

	/**
	 * Fills every field through setValues, so the discount rates are cloned and not shared with
	 * the plan passed in.
	 */
	public DefaultChargePlan(ChargePlan chargePlan)
	{

		setValues(chargePlan);
	}

	@Override
	@AffectsEquals
	@AffectsHashCode
	public String getName()
	{

		return name;
	}

	@Override
	public void setName(String name)
	{

		this.name = name;
	}

	@Override
	@AffectsEquals
	@AffectsHashCode
	public String getUnitCurrencyCode()
	{
		return unitCurrencyCode;
	}

	@Override
	public void setUnitCurrencyCode(String unitCurrencyCode)
	{

		this.unitCurrencyCode = unitCurrencyCode;
	}

	@Override
	@AffectsEquals
	@AffectsHashCode
	public float getUnitCost()
	{

		return unitCost;
	}

	@Override
	public void setUnitCost(float unitCost)
	{

		this.unitCost = unitCost;
	}

	@Override
	@AffectsEquals
	@AffectsHashCode
	public int getUnitQuantity()
	{

		return unitQuantity;
	}

	@Override
	public void setUnitQuantity(int unitQuantity)
	{

		this.unitQuantity = unitQuantity;
	}

	@Override
	@AffectsEquals
	@AffectsHashCode
	public MeterFactor getUnitMeter()
	{

		return unitMeter;
	}

	@Override
	public void setUnitMeter(MeterFactor unitMeter)
	{

		this.unitMeter = unitMeter;
	}

	@Override
	@AffectsEquals
	@AffectsHashCode
	@XmlJavaTypeAdapter(ChargePlanDiscountRateAdapter.class)
	public Set<ChargePlanDiscountRate> getDiscountRates()
	{

		return discountRates;
	}

	@Override
	public void setDiscountRates(Set<ChargePlanDiscountRate> discontRates)
	{

		this.discountRates = discontRates;
	}

	@Override
	@AffectsEquals
	@AffectsHashCode
	public int getDirtyStatusId()
	{

		return dirtyStatusId;
	}

	@Override
	public void setDirtyStatusId(int chargePlanStatusId)
	{

		this.dirtyStatusId = chargePlanStatusId;
	}

	/**
	 * The superclass copy runs first and runs even when the argument is not a ChargePlan; in that
	 * case only the inherited state changes. override is passed on to the superclass and is not
	 * read here.
	 */
	@Override
	public void setValues(DataObject object, boolean override)
	{

		super.setValues(object, override);

		if (object instanceof ChargePlan)
		{
			setName(((ChargePlan) object).getName());
			setUnitCurrencyCode(((ChargePlan) object).getUnitCurrencyCode());
			setUnitCost(((ChargePlan) object).getUnitCost());
			setUnitQuantity(((ChargePlan) object).getUnitQuantity());
			// The MeterFactor reference is shared with the source, not copied.
			setUnitMeter(((ChargePlan) object).getUnitMeter());
			// Each discount rate is cloned with CloneTransformer, so edits to the copies do not
			// touch the source plan's rates. A null rate set stays null instead of becoming empty.
			setDiscountRates(((ChargePlan) object).getDiscountRates() != null ? (Set<ChargePlanDiscountRate>) CollectionUtils.collect(((ChargePlan) object).getDiscountRates(),
					CloneTransformer.getInstance()) : null);
			setDirtyStatusId(((ChargePlan) object).getDirtyStatusId());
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

		// Primitive values are boxed, and the meter is converted with MeterFactor.getMeterString;
		// the discount rates do not appear in the audit message.
		return new Object[] { getName(), getUnitCurrencyCode(), getUnitCost(), getUnitQuantity(),
				MeterFactor.getMeterString(getUnitMeter()) };
	}

}
