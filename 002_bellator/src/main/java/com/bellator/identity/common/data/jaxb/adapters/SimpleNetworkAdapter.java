package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultSimpleNetwork;
import com.bellator.identity.common.data.SimpleNetwork;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Binds SimpleNetwork to DefaultSimpleNetwork for JAXB. The same instance is returned both ways.
 */
public class SimpleNetworkAdapter
	extends XmlAdapter<DefaultSimpleNetwork, SimpleNetwork> {

	@Override
	public SimpleNetwork unmarshal(DefaultSimpleNetwork val) throws Exception {
		return val;
	}

	@Override
	public DefaultSimpleNetwork marshal(SimpleNetwork val) throws Exception {
		// Other SimpleNetwork implementations throw ClassCastException; null passes through.
		return (DefaultSimpleNetwork) val;
	}

}
