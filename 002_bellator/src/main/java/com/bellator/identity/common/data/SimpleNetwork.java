package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.SimpleNetworkAdapter;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Simple representation of a network.
 */
@XmlJavaTypeAdapter(SimpleNetworkAdapter.class)
public interface SimpleNetwork extends SimplePolicyNode
{
  
  /**
   * Sets the cidr addresses.
   * @param cidrAddresses The cidr addresses
   */
  public void setCidrAddresses(String cidrAddresses);
  
  /**
   * Gets the cidr addresses.
   * @return The cidr addresses
   */
  public String getCidrAddresses();
  
}
