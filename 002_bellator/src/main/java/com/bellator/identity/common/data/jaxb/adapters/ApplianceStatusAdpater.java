/*
 * Binds ApplianceStatus to DefaultApplianceStatus for XML, returning the given object in both
 * directions.
 */
package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.ApplianceStatus;
import com.bellator.identity.common.data.DefaultApplianceStatus;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class ApplianceStatusAdpater extends XmlAdapter<DefaultApplianceStatus, ApplianceStatus> {

	@Override
	public ApplianceStatus unmarshal(DefaultApplianceStatus val) throws Exception {
		return val;
	}

	/**
	 * The cast rejects any status that is not a DefaultApplianceStatus.
	 */
	@Override
	public DefaultApplianceStatus marshal(ApplianceStatus val) throws Exception {
		return (DefaultApplianceStatus) val;
	}

}
