package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultNode;
import com.bellator.identity.common.data.Node;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Binds Node to DefaultNode for JAXB. The same instance is returned both ways.
 */
public class NodeAdapter
	extends XmlAdapter<DefaultNode, Node> {

	@Override
	public Node unmarshal(DefaultNode val) throws Exception {
		return val;
	}

	@Override
	public DefaultNode marshal(Node val) throws Exception {
		// Other Node implementations throw ClassCastException; null passes through.
		return (DefaultNode) val;
	}

}
