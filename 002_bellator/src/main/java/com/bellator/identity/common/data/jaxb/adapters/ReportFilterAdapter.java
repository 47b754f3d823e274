package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultReportFilter;
import com.bellator.identity.common.data.ReportFilter;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Binds ReportFilter to DefaultReportFilter for JAXB. The same instance is returned both ways.
 */
public class ReportFilterAdapter
	extends XmlAdapter<DefaultReportFilter, ReportFilter> {

	@Override
	public ReportFilter unmarshal(DefaultReportFilter val) throws Exception {
		return val;
	}

	@Override
	public DefaultReportFilter marshal(ReportFilter val) throws Exception {
		// Other ReportFilter implementations throw ClassCastException; null passes through.
		return (DefaultReportFilter) val;
	}

}
