/*
 * Binds the DomainMember interface to AbstractDomainMember for XML, passing the same instance in
 * both directions.
 */
package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.AbstractDomainMember;
import com.bellator.identity.common.data.DomainMember;

import javax.xml.bind.annotation.adapters.XmlAdapter;

//Adapter concrete implementation of POJO interface
public class DomainMemberAdapter extends XmlAdapter<AbstractDomainMember, DomainMember> {

	@Override
	public DomainMember unmarshal(AbstractDomainMember val) throws Exception {
		return val;
	}

	/**
	 * Only members extending AbstractDomainMember can be written.
	 */
	@Override
	public AbstractDomainMember marshal(DomainMember val) throws Exception {
		return (AbstractDomainMember) val;
	}

}
