package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultReportCategory;
import com.bellator.identity.common.data.ReportCategory;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Binds ReportCategory to DefaultReportCategory for JAXB. The same instance is returned both ways.
 */
public class ReportCategoryAdapter
	extends XmlAdapter<DefaultReportCategory, ReportCategory> {

	@Override
	public ReportCategory unmarshal(DefaultReportCategory val) throws Exception {
		return val;
	}

	@Override
	public DefaultReportCategory marshal(ReportCategory val) throws Exception {
		// Other ReportCategory implementations throw ClassCastException; null passes through.
		return (DefaultReportCategory) val;
	}

}
