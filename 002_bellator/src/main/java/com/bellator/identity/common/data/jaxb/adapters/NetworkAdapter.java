package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultNetwork;
import com.bellator.identity.common.data.Network;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Binds Network to DefaultNetwork for JAXB. The same instance is returned both ways.
 */
public class NetworkAdapter
	extends XmlAdapter<DefaultNetwork, Network> {

	@Override
	public Network unmarshal(DefaultNetwork val) throws Exception {
		return val;
	}

	@Override
	public DefaultNetwork marshal(Network val) throws Exception {
		// Other Network implementations throw ClassCastException; null passes through.
		return (DefaultNetwork) val;
	}

}
