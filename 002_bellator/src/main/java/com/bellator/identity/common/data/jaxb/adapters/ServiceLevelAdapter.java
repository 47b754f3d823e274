package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultServiceLevel;
import com.bellator.identity.common.data.ServiceLevel;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Binds ServiceLevel to DefaultServiceLevel for JAXB. The same instance is returned both ways.
 */
public class ServiceLevelAdapter
	extends XmlAdapter<DefaultServiceLevel, ServiceLevel> {

	@Override
	public ServiceLevel unmarshal(DefaultServiceLevel val) throws Exception {
		return val;
	}

	@Override
	public DefaultServiceLevel marshal(ServiceLevel val) throws Exception {
		// Other ServiceLevel implementations throw ClassCastException; null passes through.
		return (DefaultServiceLevel) val;
	}

}
