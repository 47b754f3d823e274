// Stand-in: replaces the vSphere Web Services SDK (vim25) data type PerfCounterInfo that no
// registry serves. Written from its callers (the vc2x reader and connection in 026_backend, and the
// stand-in vCenter in stubs.vms); it carries only the members they use.
package com.vmware.vim25;

public class PerfCounterInfo {

	protected int key;

	protected ElementDescription nameInfo;

	protected ElementDescription groupInfo;

	protected ElementDescription unitInfo;

	protected PerfSummaryType rollupType;

	public int getKey() {
		return key;
	}

	public void setKey(int key) {
		this.key = key;
	}

	public ElementDescription getNameInfo() {
		return nameInfo;
	}

	public void setNameInfo(ElementDescription nameInfo) {
		this.nameInfo = nameInfo;
	}

	public ElementDescription getGroupInfo() {
		return groupInfo;
	}

	public void setGroupInfo(ElementDescription groupInfo) {
		this.groupInfo = groupInfo;
	}

	public ElementDescription getUnitInfo() {
		return unitInfo;
	}

	public void setUnitInfo(ElementDescription unitInfo) {
		this.unitInfo = unitInfo;
	}

	public PerfSummaryType getRollupType() {
		return rollupType;
	}

	public void setRollupType(PerfSummaryType rollupType) {
		this.rollupType = rollupType;
	}
}
