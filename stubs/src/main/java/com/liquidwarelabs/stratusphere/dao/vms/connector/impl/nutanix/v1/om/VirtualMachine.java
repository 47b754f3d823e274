// Stand-in: replaces the outside vendor's Nutanix Prism v1 object model (VirtualMachine), which no
// registry serves. Written from its caller (NutanixVirtualManagementSystemDataDaoImpl in
// 026_backend) and the stand-in Prism (stubs.vms); Gson fills it from the Prism v1 REST API's JSON,
// whose member names the fields carry.
package com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om;

import java.util.List;

public class VirtualMachine {

	private String uuid;

	private String vmName;

	private Integer numVCpus;

	private Long memoryCapacityInBytes;

	private String hostUuid;

	private List<String> ipAddresses;

	private String hypervisorType;

	private String powerState;

	private List<String> vdiskFilePaths;

	private List<String> nutanixVirtualDiskUuids;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getVmName() {
		return vmName;
	}

	public void setVmName(String vmName) {
		this.vmName = vmName;
	}

	public Integer getNumVCpus() {
		return numVCpus;
	}

	public void setNumVCpus(Integer numVCpus) {
		this.numVCpus = numVCpus;
	}

	public Long getMemoryCapacityInBytes() {
		return memoryCapacityInBytes;
	}

	public void setMemoryCapacityInBytes(Long memoryCapacityInBytes) {
		this.memoryCapacityInBytes = memoryCapacityInBytes;
	}

	public String getHostUuid() {
		return hostUuid;
	}

	public void setHostUuid(String hostUuid) {
		this.hostUuid = hostUuid;
	}

	public List<String> getIpAddresses() {
		return ipAddresses;
	}

	public void setIpAddresses(List<String> ipAddresses) {
		this.ipAddresses = ipAddresses;
	}

	public String getHypervisorType() {
		return hypervisorType;
	}

	public void setHypervisorType(String hypervisorType) {
		this.hypervisorType = hypervisorType;
	}

	public String getPowerState() {
		return powerState;
	}

	public void setPowerState(String powerState) {
		this.powerState = powerState;
	}

	public List<String> getVdiskFilePaths() {
		return vdiskFilePaths;
	}

	public void setVdiskFilePaths(List<String> vdiskFilePaths) {
		this.vdiskFilePaths = vdiskFilePaths;
	}

	public List<String> getNutanixVirtualDiskUuids() {
		return nutanixVirtualDiskUuids;
	}

	public void setNutanixVirtualDiskUuids(List<String> nutanixVirtualDiskUuids) {
		this.nutanixVirtualDiskUuids = nutanixVirtualDiskUuids;
	}

	@Override
	public String toString() {
		return "VirtualMachine: vmName = " + vmName + ", uuid = " + uuid;
	}
}
