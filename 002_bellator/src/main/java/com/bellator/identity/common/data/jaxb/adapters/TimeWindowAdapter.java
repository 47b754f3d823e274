/*
 * Maps the TimeWindow interface onto DefaultTimeWindow for JAXB, passing the same instance through
 * in both directions.
 */
package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultTimeWindow;
import com.bellator.identity.common.data.TimeWindow;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class TimeWindowAdapter
	extends XmlAdapter<DefaultTimeWindow, TimeWindow> {

	@Override
	public TimeWindow unmarshal(DefaultTimeWindow val) throws Exception {
		return val;
	}

	@Override
	public DefaultTimeWindow marshal(TimeWindow val) throws Exception {
		// Throws ClassCastException unless the window is a DefaultTimeWindow or null.
		return (DefaultTimeWindow) val;
	}

}
