/*
 * Lets JAXB map the SimplePolicy interface through the concrete DefaultSimplePolicy class, passing
 * the same object through in both directions without copying it.
 */
package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultSimplePolicy;
import com.bellator.identity.common.data.SimplePolicy;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class SimplePolicyAdapter
	extends XmlAdapter<DefaultSimplePolicy, SimplePolicy> {

	@Override
	public SimplePolicy unmarshal(DefaultSimplePolicy val) throws Exception {
		return val;
	}

	@Override
	public DefaultSimplePolicy marshal(SimplePolicy val) throws Exception {
		// Throws ClassCastException for any other SimplePolicy implementation; null passes through
		// unchanged.
		return (DefaultSimplePolicy) val;
	}

}
