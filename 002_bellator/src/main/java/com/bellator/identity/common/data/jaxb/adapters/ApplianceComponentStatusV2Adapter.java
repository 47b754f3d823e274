/*
 * Binds the V2 component-status interface to DefaultApplianceComponentStatusV2 for XML, with no
 * copying in either direction.
 */
package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.ApplianceComponentStatusV2;
import com.bellator.identity.common.data.DefaultApplianceComponentStatusV2;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class ApplianceComponentStatusV2Adapter extends XmlAdapter<DefaultApplianceComponentStatusV2, ApplianceComponentStatusV2> {

	@Override
	public ApplianceComponentStatusV2 unmarshal(DefaultApplianceComponentStatusV2 val) throws Exception {
		return val;
	}

	/**
	 * Every value written must be a DefaultApplianceComponentStatusV2, or this cast throws
	 * ClassCastException.
	 */
	@Override
	public DefaultApplianceComponentStatusV2 marshal(ApplianceComponentStatusV2 val) throws Exception {
		return (DefaultApplianceComponentStatusV2) val;
	}

}
