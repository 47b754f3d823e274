// Stand-in: replaces the outside vendor's Nutanix Prism v1 object model (its entity lists), which
// no registry serves. Written from its caller (NutanixVirtualManagementSystemDataDaoImpl in
// 026_backend) and the stand-in Prism (stubs.vms); Gson fills it from the Prism v1 REST API's JSON,
// whose member names the fields carry.
package com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om;

import java.util.List;

/**
 * A Prism v1 list answer: its metadata (the entity count) and the entities.
 */
public class EntityCollection<E> {

	private Metadata metadata;

	private List<E> entities;

	public Metadata getMetadata() {
		return metadata;
	}

	public void setMetadata(Metadata metadata) {
		this.metadata = metadata;
	}

	public List<E> getEntities() {
		return entities;
	}

	public void setEntities(List<E> entities) {
		this.entities = entities;
	}
}
