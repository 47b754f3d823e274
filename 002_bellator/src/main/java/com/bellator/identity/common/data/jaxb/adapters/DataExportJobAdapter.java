/*
 * Maps DataExportJob to DefaultDataExportJob for XML binding, returning each argument itself.
 */
package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DataExportJob;
import com.bellator.identity.common.data.DefaultDataExportJob;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class DataExportJobAdapter extends XmlAdapter<DefaultDataExportJob, DataExportJob> {
	
	@Override
	public DataExportJob unmarshal(DefaultDataExportJob val) throws Exception {
		return val;
	}

	/**
	 * Other DataExportJob implementations cannot be marshalled past this cast.
	 */
	@Override
	public DefaultDataExportJob marshal(DataExportJob val) throws Exception {
		return (DefaultDataExportJob) val;
	}

}
