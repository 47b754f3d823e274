/*
 * Maps the AlertJob interface to DefaultAlertJob for JAXB, passing the same object through in each
 * direction.
 */
package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.AlertJob;
import com.bellator.identity.common.data.DefaultAlertJob;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class AlertJobAdapter extends XmlAdapter<DefaultAlertJob, AlertJob> {
	
	@Override
	public AlertJob unmarshal(DefaultAlertJob val) throws Exception {
		return val;
	}

	/**
	 * Marshalling assumes a DefaultAlertJob; another implementation fails the cast.
	 */
	@Override
	public DefaultAlertJob marshal(AlertJob val) throws Exception {
		return (DefaultAlertJob) val;
	}

}
