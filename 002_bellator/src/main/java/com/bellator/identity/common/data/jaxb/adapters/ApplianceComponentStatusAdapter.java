/*
 * Gives JAXB a concrete class, DefaultApplianceComponentStatus, for the ApplianceComponentStatus
 * interface; reading and writing hand over the same instance unchanged.
 */
package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.ApplianceComponentStatus;
import com.bellator.identity.common.data.DefaultApplianceComponentStatus;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class ApplianceComponentStatusAdapter extends XmlAdapter<DefaultApplianceComponentStatus, ApplianceComponentStatus> {

	@Override
	public ApplianceComponentStatus unmarshal(DefaultApplianceComponentStatus val) throws Exception {
		return val;
	}

	/**
	 * Null passes through; a non-default implementation raises ClassCastException.
	 */
	@Override
	public DefaultApplianceComponentStatus marshal(ApplianceComponentStatus val) throws Exception {
		return (DefaultApplianceComponentStatus) val;
	}

}
