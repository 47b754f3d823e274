package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultRole;
import com.bellator.identity.common.data.Role;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Binds Role to DefaultRole for JAXB. The same instance is returned both ways.
 */
public class RoleAdapter
	extends XmlAdapter<DefaultRole, Role> {

	@Override
	public Role unmarshal(DefaultRole val) throws Exception {
		return val;
	}

	@Override
	public DefaultRole marshal(Role val) throws Exception {
		// Other Role implementations throw ClassCastException; null passes through.
		return (DefaultRole) val;
	}

}
