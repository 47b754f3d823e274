// Stand-in: replaces the outside vendor's Nutanix Prism v1 object model (StatsSpecificResponse),
// which no registry serves. Written from its caller (NutanixVirtualManagementSystemDataDaoImpl in
// 026_backend) and the stand-in Prism (stubs.vms); Gson fills it from the Prism v1 REST API's JSON,
// whose member names the fields carry.
package com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om;

import java.util.List;

public class StatsSpecificResponse {

	private String metric;

	private Long startTimeInUsecs;

	private Integer intervalInSecs;

	private List<Long> values;

	public String getMetric() {
		return metric;
	}

	public void setMetric(String metric) {
		this.metric = metric;
	}

	public Long getStartTimeInUsecs() {
		return startTimeInUsecs;
	}

	public void setStartTimeInUsecs(Long startTimeInUsecs) {
		this.startTimeInUsecs = startTimeInUsecs;
	}

	public Integer getIntervalInSecs() {
		return intervalInSecs;
	}

	public void setIntervalInSecs(Integer intervalInSecs) {
		this.intervalInSecs = intervalInSecs;
	}

	public List<Long> getValues() {
		return values;
	}

	public void setValues(List<Long> values) {
		this.values = values;
	}
}
