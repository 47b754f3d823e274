package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultSimpleGroup;
import com.bellator.identity.common.data.SimpleGroup;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Binds SimpleGroup to DefaultSimpleGroup for JAXB. The same instance is returned both ways.
 */
public class SimpleGroupAdapter
	extends XmlAdapter<DefaultSimpleGroup, SimpleGroup> {

	@Override
	public SimpleGroup unmarshal(DefaultSimpleGroup val) throws Exception {
		return val;
	}

	@Override
	public DefaultSimpleGroup marshal(SimpleGroup val) throws Exception {
		// Other SimpleGroup implementations throw ClassCastException; null passes through.
		return (DefaultSimpleGroup) val;
	}

}
