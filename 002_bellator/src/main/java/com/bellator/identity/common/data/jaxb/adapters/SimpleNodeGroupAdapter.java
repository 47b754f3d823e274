package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultSimpleNodeGroup;
import com.bellator.identity.common.data.SimpleNodeGroup;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Binds SimpleNodeGroup to DefaultSimpleNodeGroup for JAXB. The same instance is returned both ways.
 */
public class SimpleNodeGroupAdapter
	extends XmlAdapter<DefaultSimpleNodeGroup, SimpleNodeGroup> {

	@Override
	public SimpleNodeGroup unmarshal(DefaultSimpleNodeGroup val) throws Exception {
		return val;
	}

	@Override
	public DefaultSimpleNodeGroup marshal(SimpleNodeGroup val) throws Exception {
		// Other SimpleNodeGroup implementations throw ClassCastException; null passes through.
		return (DefaultSimpleNodeGroup) val;
	}

}
