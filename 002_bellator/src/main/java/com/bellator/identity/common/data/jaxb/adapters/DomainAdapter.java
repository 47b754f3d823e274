/*
 * Lets JAXB bind Domain through DefaultDomain, with no copy made.
 */
package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultDomain;
import com.bellator.identity.common.data.Domain;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class DomainAdapter extends XmlAdapter<DefaultDomain, Domain> {

	@Override
	public Domain unmarshal(DefaultDomain val) throws Exception {
		return val;
	}

	/**
	 * Non-default Domain implementations fail this cast.
	 */
	@Override
	public DefaultDomain marshal(Domain val) throws Exception {
		return (DefaultDomain) val;
	}

}
