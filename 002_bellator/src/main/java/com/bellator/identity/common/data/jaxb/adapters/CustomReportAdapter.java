/*
 * Lets JAXB read and write CustomReport as DefaultCustomReport, passing the same instance through
 * both ways.
 */
package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.CustomReport;
import com.bellator.identity.common.data.DefaultCustomReport;

import javax.xml.bind.annotation.adapters.XmlAdapter;

//Adapter concrete implementation of POJO interface
public class CustomReportAdapter extends XmlAdapter<DefaultCustomReport, CustomReport> {

	@Override
	public CustomReport unmarshal(DefaultCustomReport val) throws Exception {
		return val;
	}

	/**
	 * Throws ClassCastException for reports of any other class.
	 */
	@Override
	public DefaultCustomReport marshal(CustomReport val) throws Exception {
		return (DefaultCustomReport) val;
	}

}
