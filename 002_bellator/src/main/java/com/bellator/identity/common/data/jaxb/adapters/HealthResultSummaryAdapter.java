package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultHealthResultSummary;
import com.bellator.identity.common.data.HealthResultSummary;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Binds HealthResultSummary to DefaultHealthResultSummary for JAXB. The same instance is returned both ways.
 */
public class HealthResultSummaryAdapter
	extends XmlAdapter<DefaultHealthResultSummary, HealthResultSummary> {

	@Override
	public HealthResultSummary unmarshal(DefaultHealthResultSummary val) throws Exception {
		return val;
	}

	@Override
	public DefaultHealthResultSummary marshal(HealthResultSummary val) throws Exception {
		// Other HealthResultSummary implementations throw ClassCastException; null passes through.
		return (DefaultHealthResultSummary) val;
	}

}
