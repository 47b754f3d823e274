/*
 * Lets JAXB read and write Group as DefaultGroup, passing the same instance through.
 */
package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultGroup;
import com.bellator.identity.common.data.Group;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class GroupAdapter extends XmlAdapter<DefaultGroup, Group> {

	@Override
	public Group unmarshal(DefaultGroup val) throws Exception {
		return val;
	}

	/**
	 * Other Group classes throw ClassCastException.
	 */
	@Override
	public DefaultGroup marshal(Group val) throws Exception {
		return (DefaultGroup) val;
	}

}
