// Stand-in: replaces the outside vendor's Nutanix Prism v1 object model (VirtualDisk), which no
// registry serves. Written from its caller (NutanixVirtualManagementSystemDataDaoImpl in
// 026_backend) and the stand-in Prism (stubs.vms); Gson fills it from the Prism v1 REST API's JSON,
// whose member names the fields carry.
package com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om;

public class VirtualDisk {

	private String uuid;

	private Long diskCapacityInBytes;

	private String nutanixNFSFilePath;

	private String containerUuid;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Long getDiskCapacityInBytes() {
		return diskCapacityInBytes;
	}

	public void setDiskCapacityInBytes(Long diskCapacityInBytes) {
		this.diskCapacityInBytes = diskCapacityInBytes;
	}

	public String getNutanixNFSFilePath() {
		return nutanixNFSFilePath;
	}

	public void setNutanixNFSFilePath(String nutanixNFSFilePath) {
		this.nutanixNFSFilePath = nutanixNFSFilePath;
	}

	public String getContainerUuid() {
		return containerUuid;
	}

	public void setContainerUuid(String containerUuid) {
		this.containerUuid = containerUuid;
	}
}
