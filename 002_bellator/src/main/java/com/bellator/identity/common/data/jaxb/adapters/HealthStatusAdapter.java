package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultHealthStatus;
import com.bellator.identity.common.data.HealthStatus;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Binds HealthStatus to DefaultHealthStatus for JAXB. The same instance is returned both ways.
 */
public class HealthStatusAdapter
	extends XmlAdapter<DefaultHealthStatus, HealthStatus> {

	@Override
	public HealthStatus unmarshal(DefaultHealthStatus val) throws Exception {
		return val;
	}

	@Override
	public DefaultHealthStatus marshal(HealthStatus val) throws Exception {
		// Other HealthStatus implementations throw ClassCastException; null passes through.
		return (DefaultHealthStatus) val;
	}

}
