package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultHealthResultFactor;
import com.bellator.identity.common.data.HealthResultFactor;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Binds HealthResultFactor to DefaultHealthResultFactor for JAXB. The same instance is returned both ways.
 */
public class HealthResultFactorAdapter
	extends XmlAdapter<DefaultHealthResultFactor, HealthResultFactor> {

	@Override
	public HealthResultFactor unmarshal(DefaultHealthResultFactor val) throws Exception {
		return val;
	}

	@Override
	public DefaultHealthResultFactor marshal(HealthResultFactor val) throws Exception {
		// Other HealthResultFactor implementations throw ClassCastException; null passes through.
		return (DefaultHealthResultFactor) val;
	}

}
