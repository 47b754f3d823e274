package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultReportApprover;
import com.bellator.identity.common.data.ReportApprover;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Binds ReportApprover to DefaultReportApprover for JAXB. The same instance is returned both ways.
 */
public class ReportApproverAdapter
	extends XmlAdapter<DefaultReportApprover, ReportApprover> {

	@Override
	public ReportApprover unmarshal(DefaultReportApprover val) throws Exception {
		return val;
	}

	@Override
	public DefaultReportApprover marshal(ReportApprover val) throws Exception {
		// Other ReportApprover implementations throw ClassCastException; null passes through.
		return (DefaultReportApprover) val;
	}

}
