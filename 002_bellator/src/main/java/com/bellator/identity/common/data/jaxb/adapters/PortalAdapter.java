package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultPortal;
import com.bellator.identity.common.data.Portal;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Binds Portal to DefaultPortal for JAXB. The same instance is returned both ways.
 */
public class PortalAdapter
	extends XmlAdapter<DefaultPortal, Portal> {

	@Override
	public Portal unmarshal(DefaultPortal val) throws Exception {
		return val;
	}

	@Override
	public DefaultPortal marshal(Portal val) throws Exception {
		// Other Portal implementations throw ClassCastException; null passes through.
		return (DefaultPortal) val;
	}

}
