// Stand-in: replaces the vSphere Web Services SDK (vim25) data type PerfEntityMetric that no
// registry serves. Written from its callers (the vc2x reader and connection in 026_backend, and the
// stand-in vCenter in stubs.vms); it carries only the members they use.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class PerfEntityMetric extends PerfEntityMetricBase {

	protected List<PerfSampleInfo> sampleInfo;

	protected List<PerfMetricSeries> value;

	public List<PerfSampleInfo> getSampleInfo() {
		if (sampleInfo == null) {
			sampleInfo = new ArrayList<PerfSampleInfo>();
		}
		return sampleInfo;
	}

	public List<PerfMetricSeries> getValue() {
		if (value == null) {
			value = new ArrayList<PerfMetricSeries>();
		}
		return value;
	}
}
