package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.SimpleApplicationAdapter;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Encapsulates an application definition in a lighter weight object.
 */
@XmlJavaTypeAdapter(SimpleApplicationAdapter.class)
public interface SimpleApplication extends Dirty
{
  /**
   * Sets the Id.
   * @param id The application id.
   */
  public void setId(int id);
  
  /**
   * Gets the Id.
   * @return The application id.
   */
  public int getId();
  
  /**
   * Sets the port range (if applicable).  One of the following must be true:
   * <ul>
   *   <li>The protocol for the application must be TCP or UDP</li>
   *   <li>The type/code for the application must NOT be set</li>
   * </ul>
   * If these expectations are not met, assumptions about port range effectiveness
   * will be incorrect.
   * @param portRange The port range, or null for ICMP protocol.
   */
  public void setPortRange(PortRange portRange);
  
  /**
   * Gets the port range (if applicable).
   * @return The port range.  Null for ICMP protocol.
   */
  public PortRange getPortRange();
  
  /**
   * Sets the type/code (if applicable).  One of the following must be true:
   * <ul>
   *   <li>Protocol of the application is ICMP (1)</li>
   *   <li>The port range for the application must NOT be set</li>
   * </ul>
   * If these expectations are not met, assumptions about type/code effectiveness
   * will be incorrect.
   * @param typeCode The ICMP type and code.
   * @see #setProtocolId(int)
   */
  public void setTypeCode(IcmpTypeCode typeCode);
  
  /**
   * Gets the type/code (if applicable).
   * @return The ICMP type and code.
   */
  public IcmpTypeCode getTypeCode();
  
  /**
   * Sets the protocolId.
   * @param protocol The protocolId.
   */
  public void setProtocolId(int protocol);
  
  /**
   * Gets the protocolId.
   * @return The protocolId.
   */
  public int getProtocolId();
  
}
