// Stand-in: replaces the outside vendor's Nutanix Prism v1 object model (Container), which no
// registry serves. Written from its caller (NutanixVirtualManagementSystemDataDaoImpl in
// 026_backend) and the stand-in Prism (stubs.vms); Gson fills it from the Prism v1 REST API's JSON,
// whose member names the fields carry.
package com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om;

public class Container {

	private String containerUuid;

	private String name;

	private Long maxCapacity;

	private Long advertisedCapacity;

	public String getContainerUuid() {
		return containerUuid;
	}

	public void setContainerUuid(String containerUuid) {
		this.containerUuid = containerUuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getMaxCapacity() {
		return maxCapacity;
	}

	public void setMaxCapacity(Long maxCapacity) {
		this.maxCapacity = maxCapacity;
	}

	public Long getAdvertisedCapacity() {
		return advertisedCapacity;
	}

	public void setAdvertisedCapacity(Long advertisedCapacity) {
		this.advertisedCapacity = advertisedCapacity;
	}
}
