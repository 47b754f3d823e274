/*
 * Lets JAXB read and write ApplianceInformation through DefaultApplianceInformation, returning the
 * given object each way.
 */
package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.ApplianceInformation;
import com.bellator.identity.common.data.DefaultApplianceInformation;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class ApplianceInformationAdapter extends XmlAdapter<DefaultApplianceInformation, ApplianceInformation> {

	@Override
	public ApplianceInformation unmarshal(DefaultApplianceInformation val) throws Exception {
		return val;
	}

	/**
	 * Other ApplianceInformation implementations fail here with ClassCastException.
	 */
	@Override
	public DefaultApplianceInformation marshal(ApplianceInformation val) throws Exception {
		return (DefaultApplianceInformation) val;
	}

}
