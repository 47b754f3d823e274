/*
 * Maps Gateway to DefaultGateway for XML binding without copying.
 */
package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultGateway;
import com.bellator.identity.common.data.Gateway;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class GatewayAdapter extends XmlAdapter<DefaultGateway, Gateway> {

	@Override
	public Gateway unmarshal(DefaultGateway val) throws Exception {
		return val;
	}

	/**
	 * Only DefaultGateway instances pass this cast.
	 */
	@Override
	public DefaultGateway marshal(Gateway val) throws Exception {
		return (DefaultGateway) val;
	}

}
