package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultSimpleApplication;
import com.bellator.identity.common.data.SimpleApplication;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Binds SimpleApplication to DefaultSimpleApplication for JAXB. The same instance is returned both ways.
 */
public class SimpleApplicationAdapter
	extends XmlAdapter<DefaultSimpleApplication, SimpleApplication> {

	@Override
	public SimpleApplication unmarshal(DefaultSimpleApplication val) throws Exception {
		return val;
	}

	@Override
	public DefaultSimpleApplication marshal(SimpleApplication val) throws Exception {
		// Other SimpleApplication implementations throw ClassCastException; null passes through.
		return (DefaultSimpleApplication) val;
	}

}
