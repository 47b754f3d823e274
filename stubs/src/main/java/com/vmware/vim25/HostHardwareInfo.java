// Stand-in: replaces the vSphere Web Services SDK (vim25) data type HostHardwareInfo that no
// registry serves. Written from its callers (the vc2x reader and connection in 026_backend, and the
// stand-in vCenter in stubs.vms); it carries only the members they use.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class HostHardwareInfo {

	protected long memorySize;

	protected HostCpuInfo cpuInfo;

	protected HostSystemInfo systemInfo;

	protected List<HostCpuPackage> cpuPkg;

	public long getMemorySize() {
		return memorySize;
	}

	public void setMemorySize(long memorySize) {
		this.memorySize = memorySize;
	}

	public HostCpuInfo getCpuInfo() {
		return cpuInfo;
	}

	public void setCpuInfo(HostCpuInfo cpuInfo) {
		this.cpuInfo = cpuInfo;
	}

	public HostSystemInfo getSystemInfo() {
		return systemInfo;
	}

	public void setSystemInfo(HostSystemInfo systemInfo) {
		this.systemInfo = systemInfo;
	}

	public List<HostCpuPackage> getCpuPkg() {
		if (cpuPkg == null) {
			cpuPkg = new ArrayList<HostCpuPackage>();
		}
		return cpuPkg;
	}
}
