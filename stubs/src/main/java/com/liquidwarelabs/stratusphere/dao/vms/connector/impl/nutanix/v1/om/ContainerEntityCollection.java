// Stand-in: replaces the outside vendor's Nutanix Prism v1 object model
// (ContainerEntityCollection), which no registry serves. Written from its caller
// (NutanixVirtualManagementSystemDataDaoImpl in 026_backend) and the stand-in Prism (stubs.vms);
// Gson fills it from the Prism v1 REST API's JSON, whose member names the fields carry.
package com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om;

public class ContainerEntityCollection extends EntityCollection<Container> {
}
