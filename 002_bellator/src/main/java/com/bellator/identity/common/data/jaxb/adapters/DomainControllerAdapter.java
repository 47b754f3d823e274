/*
 * Gives JAXB DefaultDomainController as the concrete class for DomainController, and each method
 * returns its argument.
 */
package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultDomainController;
import com.bellator.identity.common.data.DomainController;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class DomainControllerAdapter extends XmlAdapter<DefaultDomainController, DomainController> {

	@Override
	public DomainController unmarshal(DefaultDomainController val) throws Exception {
		return val;
	}

	/**
	 * A controller of any other class raises ClassCastException.
	 */
	@Override
	public DefaultDomainController marshal(DomainController val) throws Exception {
		return (DefaultDomainController) val;
	}

}
