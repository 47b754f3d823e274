package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultPolicy;
import com.bellator.identity.common.data.Policy;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Binds Policy to DefaultPolicy for JAXB. The same instance is returned both ways.
 */
public class PolicyAdapter
	extends XmlAdapter<DefaultPolicy, Policy> {

	@Override
	public Policy unmarshal(DefaultPolicy val) throws Exception {
		return val;
	}

	@Override
	public DefaultPolicy marshal(Policy val) throws Exception {
		// Other Policy implementations throw ClassCastException; null passes through.
		return (DefaultPolicy) val;
	}

}
