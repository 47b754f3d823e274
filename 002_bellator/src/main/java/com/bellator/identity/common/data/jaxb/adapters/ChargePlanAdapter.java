/*
 * Lets JAXB bind ChargePlan through DefaultChargePlan without copying the object.
 */
package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.ChargePlan;
import com.bellator.identity.common.data.DefaultChargePlan;

import javax.xml.bind.annotation.adapters.XmlAdapter;

//Adapter concrete implementation of POJO interface
public class ChargePlanAdapter extends XmlAdapter<DefaultChargePlan, ChargePlan> {

	@Override
	public ChargePlan unmarshal(DefaultChargePlan val) throws Exception {
		return val;
	}

	/**
	 * Only a DefaultChargePlan, or null, gets past this cast.
	 */
	@Override
	public DefaultChargePlan marshal(ChargePlan val) throws Exception {
		return (DefaultChargePlan) val;
	}

}
