/*
 * Binds the ArchivedReport interface to DefaultArchivedReport so JAXB can build and write it; both
 * methods return their argument as is.
 */
package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.ArchivedReport;
import com.bellator.identity.common.data.DefaultArchivedReport;

import javax.xml.bind.annotation.adapters.XmlAdapter;

//Adapter concrete implementation of POJO interface
public class ArchivedReportAdapter extends XmlAdapter<DefaultArchivedReport, ArchivedReport> {

	@Override
	public ArchivedReport unmarshal(DefaultArchivedReport val) throws Exception {
		return val;
	}

	/**
	 * Casting means only DefaultArchivedReport instances can be marshalled.
	 */
	@Override
	public DefaultArchivedReport marshal(ArchivedReport val) throws Exception {
		return (DefaultArchivedReport) val;
	}

}
