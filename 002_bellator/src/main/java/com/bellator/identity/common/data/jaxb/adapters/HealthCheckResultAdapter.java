/*
 * Binds HealthCheckResult to DefaultHealthCheckResult for JAXB; both methods hand back the given
 * object itself.
 */
package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultHealthCheckResult;
import com.bellator.identity.common.data.HealthCheckResult;

import javax.xml.bind.annotation.adapters.XmlAdapter;

//Adapter concrete implementation of POJO interface
public class HealthCheckResultAdapter extends XmlAdapter<DefaultHealthCheckResult, HealthCheckResult> {

	/**
	 * A result that is not a DefaultHealthCheckResult throws ClassCastException here.
	 */
	@Override
	public DefaultHealthCheckResult marshal(HealthCheckResult val) throws Exception {
		return (DefaultHealthCheckResult) val;
	}

	@Override
	public HealthCheckResult unmarshal(DefaultHealthCheckResult val) throws Exception {
		return val;
	}

}
