/*
 * Treats DefaultChargePlanDiscountRate as the XML form of the ChargePlanDiscountRate interface;
 * reading and writing return the given instance unchanged.
 */
package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.ChargePlanDiscountRate;
import com.bellator.identity.common.data.DefaultChargePlanDiscountRate;

import javax.xml.bind.annotation.adapters.XmlAdapter;

//Adapter concrete implementation of POJO interface
public class ChargePlanDiscountRateAdapter extends XmlAdapter<DefaultChargePlanDiscountRate, ChargePlanDiscountRate> {

	@Override
	public ChargePlanDiscountRate unmarshal(DefaultChargePlanDiscountRate val) throws Exception {
		return val;
	}

	/**
	 * A discount rate of another class throws ClassCastException on marshalling.
	 */
	@Override
	public DefaultChargePlanDiscountRate marshal(ChargePlanDiscountRate val) throws Exception {
		return (DefaultChargePlanDiscountRate) val;
	}

}
