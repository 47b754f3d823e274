package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultSimpleNode;
import com.bellator.identity.common.data.SimpleNode;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Binds SimpleNode to DefaultSimpleNode for JAXB. The same instance is returned both ways.
 */
public class SimpleNodeAdapter
	extends XmlAdapter<DefaultSimpleNode, SimpleNode> {

	@Override
	public SimpleNode unmarshal(DefaultSimpleNode val) throws Exception {
		return val;
	}

	@Override
	public DefaultSimpleNode marshal(SimpleNode val) throws Exception {
		// Other SimpleNode implementations throw ClassCastException; null passes through.
		return (DefaultSimpleNode) val;
	}

}
