package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultReportApproval;
import com.bellator.identity.common.data.ReportApproval;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Binds ReportApproval to DefaultReportApproval for JAXB. The same instance is returned both ways.
 */
public class ReportApprovalAdapter
	extends XmlAdapter<DefaultReportApproval, ReportApproval> {

	@Override
	public ReportApproval unmarshal(DefaultReportApproval val) throws Exception {
		return val;
	}

	@Override
	public DefaultReportApproval marshal(ReportApproval val) throws Exception {
		// Other ReportApproval implementations throw ClassCastException; null passes through.
		return (DefaultReportApproval) val;
	}

}
