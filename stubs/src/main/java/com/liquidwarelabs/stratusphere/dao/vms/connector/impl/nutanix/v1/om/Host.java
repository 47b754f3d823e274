// Stand-in: replaces the outside vendor's Nutanix Prism v1 object model (Host), which no registry
// serves. Written from its caller (NutanixVirtualManagementSystemDataDaoImpl in 026_backend) and
// the stand-in Prism (stubs.vms); Gson fills it from the Prism v1 REST API's JSON, whose member
// names the fields carry.
package com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om;

public class Host {

	private String uuid;

	private String name;

	private Long cpuFrequencyInHz;

	private Long memoryCapacityInBytes;

	private Integer numCpuCores;

	private Integer numCpuSockets;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getCpuFrequencyInHz() {
		return cpuFrequencyInHz;
	}

	public void setCpuFrequencyInHz(Long cpuFrequencyInHz) {
		this.cpuFrequencyInHz = cpuFrequencyInHz;
	}

	public Long getMemoryCapacityInBytes() {
		return memoryCapacityInBytes;
	}

	public void setMemoryCapacityInBytes(Long memoryCapacityInBytes) {
		this.memoryCapacityInBytes = memoryCapacityInBytes;
	}

	public Integer getNumCpuCores() {
		return numCpuCores;
	}

	public void setNumCpuCores(Integer numCpuCores) {
		this.numCpuCores = numCpuCores;
	}

	public Integer getNumCpuSockets() {
		return numCpuSockets;
	}

	public void setNumCpuSockets(Integer numCpuSockets) {
		this.numCpuSockets = numCpuSockets;
	}
}
