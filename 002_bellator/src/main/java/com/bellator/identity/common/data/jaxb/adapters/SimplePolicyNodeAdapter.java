/*
 * Lets JAXB map the SimplePolicyNode interface through the abstract AbstractSimplePolicyNode
 * class, so the subclass of each node decides its XML form; no object is copied.
 */
package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.AbstractSimplePolicyNode;
import com.bellator.identity.common.data.SimplePolicyNode;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class SimplePolicyNodeAdapter
	extends XmlAdapter<AbstractSimplePolicyNode, SimplePolicyNode> {

	@Override
	public SimplePolicyNode unmarshal(AbstractSimplePolicyNode val)
		throws Exception {
		return val;
	}

	@Override
	public AbstractSimplePolicyNode marshal(SimplePolicyNode val)
		throws Exception {
		// Fails with ClassCastException if a node does not extend AbstractSimplePolicyNode; null
		// is returned as null.
		return (AbstractSimplePolicyNode) val;
	}

}
