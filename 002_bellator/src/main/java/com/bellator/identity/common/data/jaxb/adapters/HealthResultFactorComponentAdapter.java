package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultHealthResultFactorComponent;
import com.bellator.identity.common.data.HealthResultFactorComponent;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Binds HealthResultFactorComponent to DefaultHealthResultFactorComponent for JAXB. The same instance is returned both ways.
 */
public class HealthResultFactorComponentAdapter
	extends XmlAdapter<DefaultHealthResultFactorComponent, HealthResultFactorComponent> {

	@Override
	public HealthResultFactorComponent unmarshal(DefaultHealthResultFactorComponent val) throws Exception {
		return val;
	}

	@Override
	public DefaultHealthResultFactorComponent marshal(HealthResultFactorComponent val) throws Exception {
		// Other HealthResultFactorComponent implementations throw ClassCastException; null passes through.
		return (DefaultHealthResultFactorComponent) val;
	}

}
