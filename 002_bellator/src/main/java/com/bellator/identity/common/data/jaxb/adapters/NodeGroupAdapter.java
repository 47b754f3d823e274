package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultNodeGroup;
import com.bellator.identity.common.data.NodeGroup;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Binds NodeGroup to DefaultNodeGroup for JAXB. The same instance is returned both ways.
 */
public class NodeGroupAdapter
	extends XmlAdapter<DefaultNodeGroup, NodeGroup> {

	@Override
	public NodeGroup unmarshal(DefaultNodeGroup val) throws Exception {
		return val;
	}

	@Override
	public DefaultNodeGroup marshal(NodeGroup val) throws Exception {
		// Other NodeGroup implementations throw ClassCastException; null passes through.
		return (DefaultNodeGroup) val;
	}

}
