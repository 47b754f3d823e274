package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.GatewayAdapter;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Gateways are kept in NodeContainer's policy node list. setGateways and getGateways read and
 * write the same list as setPolicyNodes and getPolicyNodes.
 */
@XmlType(name = "GatewayListType")
public class GatewayContainer extends NodeContainer<Gateway> {
	
	/**
	 * Create an empty GatewayListType.
	 */
	public GatewayContainer() { }
	
	/**
	 * Create an GatewayListType with the given gateways.
	 * 
	 * @param gateways The list of gateways to store
	 */
	public GatewayContainer(List<Gateway> gateways) {
		// The given list is passed to NodeContainer as the policy node list.
		super(gateways);
	}
	
	/**
	 * Sets the list of gateways.
	 * 
	 * @param gateways
	 */
	public void setGateways(List<Gateway> gateways) {
		// Replaces the whole policy node list with the given gateways.
		setPolicyNodes(gateways);
	}
	
	/**
	 * Returns the list of gateways.
	 * 
	 * @return The list of gateways.
	 */
	@XmlElementWrapper(name = "gateways")
	@XmlElement(name="gateway")
	@XmlJavaTypeAdapter(value=GatewayAdapter.class)
	public List<Gateway> getGateways() {
		return getPolicyNodes();
	}
}
