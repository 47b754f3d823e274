/*
 * Lets JAXB bind the Alert interface through DefaultAlert as its XML form; both directions return
 * the very same instance, uncopied.
 */
package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.Alert;
import com.bellator.identity.common.data.DefaultAlert;

import javax.xml.bind.annotation.adapters.XmlAdapter;

//Adapter concrete implementation of POJO interface
public class AlertAdapter extends XmlAdapter<DefaultAlert, Alert> {

	@Override
	public Alert unmarshal(DefaultAlert val) throws Exception {
		return val;
	}

	/**
	 * The cast throws ClassCastException for any Alert that is not a DefaultAlert.
	 */
	@Override
	public DefaultAlert marshal(Alert val) throws Exception {
		return (DefaultAlert) val;
	}

}
