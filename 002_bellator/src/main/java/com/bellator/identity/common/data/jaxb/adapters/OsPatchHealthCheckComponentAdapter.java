package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultOsPatchHealthCheckComponent;
import com.bellator.identity.common.data.OsPatchHealthCheckComponent;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Binds OsPatchHealthCheckComponent to DefaultOsPatchHealthCheckComponent for JAXB. The same instance is returned both ways.
 */
public class OsPatchHealthCheckComponentAdapter
	extends XmlAdapter<DefaultOsPatchHealthCheckComponent, OsPatchHealthCheckComponent> {

	@Override
	public OsPatchHealthCheckComponent unmarshal(DefaultOsPatchHealthCheckComponent val) throws Exception {
		return val;
	}

	@Override
	public DefaultOsPatchHealthCheckComponent marshal(OsPatchHealthCheckComponent val) throws Exception {
		// Other OsPatchHealthCheckComponent implementations throw ClassCastException; null passes through.
		return (DefaultOsPatchHealthCheckComponent) val;
	}

}
