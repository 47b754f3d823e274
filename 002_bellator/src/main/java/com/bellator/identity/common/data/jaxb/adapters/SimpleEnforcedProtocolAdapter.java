package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultSimpleEnforcedProtocol;
import com.bellator.identity.common.data.SimpleEnforcedProtocol;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Binds SimpleEnforcedProtocol to DefaultSimpleEnforcedProtocol for JAXB. The same instance is returned both ways.
 */
public class SimpleEnforcedProtocolAdapter
	extends XmlAdapter<DefaultSimpleEnforcedProtocol, SimpleEnforcedProtocol> {

	@Override
	public SimpleEnforcedProtocol unmarshal(DefaultSimpleEnforcedProtocol val) throws Exception {
		return val;
	}

	@Override
	public DefaultSimpleEnforcedProtocol marshal(SimpleEnforcedProtocol val) throws Exception {
		// Other SimpleEnforcedProtocol implementations throw ClassCastException; null passes through.
		return (DefaultSimpleEnforcedProtocol) val;
	}

}
