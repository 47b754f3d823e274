/*
 * Lets JAXB handle the ApplianceStatusV2 interface via DefaultApplianceStatusV2; the same instance
 * flows through each way.
 */
package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.ApplianceStatusV2;
import com.bellator.identity.common.data.DefaultApplianceStatusV2;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class ApplianceStatusV2Adapter extends XmlAdapter<DefaultApplianceStatusV2, ApplianceStatusV2> {

	@Override
	public ApplianceStatusV2 unmarshal(DefaultApplianceStatusV2 val) throws Exception {
		return val;
	}

	/**
	 * Throws ClassCastException for other implementations.
	 */
	@Override
	public DefaultApplianceStatusV2 marshal(ApplianceStatusV2 val) throws Exception {
		return (DefaultApplianceStatusV2) val;
	}

}
