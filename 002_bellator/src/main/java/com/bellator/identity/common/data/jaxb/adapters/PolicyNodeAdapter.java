package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.AbstractPolicyNode;
import com.bellator.identity.common.data.PolicyNode;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Binds PolicyNode to AbstractPolicyNode for JAXB. The same instance is returned both ways.
 */
public class PolicyNodeAdapter
	extends XmlAdapter<AbstractPolicyNode, PolicyNode> {

	@Override
	public PolicyNode unmarshal(AbstractPolicyNode val) throws Exception {
		return val;
	}

	@Override
	public AbstractPolicyNode marshal(PolicyNode val) throws Exception {
		// Other PolicyNode implementations throw ClassCastException; null passes through.
		return (AbstractPolicyNode) val;
	}

}
