package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultInterface;
import com.bellator.identity.common.data.Interface;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Binds Interface to DefaultInterface for JAXB. The same instance is returned both ways.
 */
public class InterfaceAdapter
	extends XmlAdapter<DefaultInterface, Interface> {

	@Override
	public Interface unmarshal(DefaultInterface val) throws Exception {
		return val;
	}

	@Override
	public DefaultInterface marshal(Interface val) throws Exception {
		// Other Interface implementations throw ClassCastException; null passes through.
		return (DefaultInterface) val;
	}

}
