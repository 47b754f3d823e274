/*
 * Stands DefaultApplianceConfiguration in for the ApplianceConfiguration interface during JAXB
 * binding; each method returns its argument itself.
 */
package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.ApplianceConfiguration;
import com.bellator.identity.common.data.DefaultApplianceConfiguration;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class ApplianceConfigurationAdapter extends XmlAdapter<DefaultApplianceConfiguration, ApplianceConfiguration> {

	@Override
	public ApplianceConfiguration unmarshal(DefaultApplianceConfiguration val) throws Exception { 
		return val;
	}

	/**
	 * Works only when the configuration's runtime class is DefaultApplianceConfiguration or a
	 * subclass of it.
	 */
	@Override
	public DefaultApplianceConfiguration marshal(ApplianceConfiguration val) throws Exception {
		return (DefaultApplianceConfiguration) val;
	}
}
