package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.AbstractSimpleDomainMember;
import com.bellator.identity.common.data.SimpleDomainMember;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Binds SimpleDomainMember to AbstractSimpleDomainMember for JAXB. The same instance is returned both ways.
 */
public class SimpleDomainMemberAdapter
	extends XmlAdapter<AbstractSimpleDomainMember, SimpleDomainMember> {

	@Override
	public SimpleDomainMember unmarshal(AbstractSimpleDomainMember val) throws Exception {
		return val;
	}

	@Override
	public AbstractSimpleDomainMember marshal(SimpleDomainMember val) throws Exception {
		// Other SimpleDomainMember implementations throw ClassCastException; null passes through.
		return (AbstractSimpleDomainMember) val;
	}

}
