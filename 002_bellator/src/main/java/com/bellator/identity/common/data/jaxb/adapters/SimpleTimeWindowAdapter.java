/*
 * Gives JAXB a concrete DefaultSimpleTimeWindow class to marshal wherever a SimpleTimeWindow
 * interface is declared; unmarshal simply widens the type.
 */
package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultSimpleTimeWindow;
import com.bellator.identity.common.data.SimpleTimeWindow;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class SimpleTimeWindowAdapter
	extends XmlAdapter<DefaultSimpleTimeWindow, SimpleTimeWindow> {

	@Override
	public SimpleTimeWindow unmarshal(DefaultSimpleTimeWindow val) throws Exception {
		return val;
	}

	@Override
	public DefaultSimpleTimeWindow marshal(SimpleTimeWindow val) throws Exception {
		// A SimpleTimeWindow not built as DefaultSimpleTimeWindow raises ClassCastException here;
		// null is allowed.
		return (DefaultSimpleTimeWindow) val;
	}

}
