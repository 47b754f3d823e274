/*
 * Binds ChargePlanRate to DefaultChargePlanRate for JAXB; each method simply returns its argument.
 */
package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.ChargePlanRate;
import com.bellator.identity.common.data.DefaultChargePlanRate;

import javax.xml.bind.annotation.adapters.XmlAdapter;

//Adapter concrete implementation of POJO interface
public class ChargePlanRateAdapter extends XmlAdapter<DefaultChargePlanRate, ChargePlanRate> {

	@Override
	public ChargePlanRate unmarshal(DefaultChargePlanRate val) throws Exception {
		return val;
	}

	/**
	 * The value must be a DefaultChargePlanRate or the cast fails.
	 */
	@Override
	public DefaultChargePlanRate marshal(ChargePlanRate val) throws Exception {
		return (DefaultChargePlanRate) val;
	}

}
