/*
 * Lets JAXB bind EnforcedProtocol through DefaultEnforcedProtocol; reading and writing return the
 * same object.
 */
package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultEnforcedProtocol;
import com.bellator.identity.common.data.EnforcedProtocol;

import javax.xml.bind.annotation.adapters.XmlAdapter;

//Adapter concrete implementation of POJO interface
public class EnforcedProtocolAdapter extends XmlAdapter<DefaultEnforcedProtocol, EnforcedProtocol> {

	@Override
	public EnforcedProtocol unmarshal(DefaultEnforcedProtocol val) throws Exception {
		return val;
	}

	/**
	 * Every protocol written must be a DefaultEnforcedProtocol, or ClassCastException follows.
	 */
	@Override
	public DefaultEnforcedProtocol marshal(EnforcedProtocol val) throws Exception {
		return (DefaultEnforcedProtocol) val;
	}

}
