package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.SimpleNodeAdapter;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Encapsulates a node definition in a lighter weight object.
 */
@XmlJavaTypeAdapter(SimpleNodeAdapter.class)
public interface SimpleNode extends SimplePolicyNode
{

  /**
   * The Sgts Id of this node.
   * @param sid The Sgts Id of this node.
   */
  public void setSid(int sid);
  
  /**
   * The Sgts Id of this node.
   * @return The Sgts Id of this node.
   */
  public int getSid();
  
  /**
   * The ip address of this node.
   * @param ipAddress The ip address of this node.
   */
  public void setIpAddress(String ipAddress);
  
  /**
   * The ip address of this node.
   * @return The ip address of this node.
   */
  public String getIpAddress();
  
}
