package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.SimpleEnforcedProtocolAdapter;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * This interface represents a simplified Enforced Protocol.
 */
@XmlJavaTypeAdapter(SimpleEnforcedProtocolAdapter.class)
public interface SimpleEnforcedProtocol extends Loggable
{

  /**
   * Gets the Id of this SimpleEnforcedProtocol.
   * @return The Id of this SimpleEnforcedProtocol.
   */
  public int getId();

  /**
   * Sets the Id of this SimpleEnforcedProtocol.
   * @param id The Id of this SimpleEnforcedProtocol.
   */
  public void setId(int id);
  
  /**
   * Gets the Layer of this SimpleEnforcedProtocol.
   * @return The Layer of this SimpleEnforcedProtocol.
   */
  public int getLayer();

  /**
   * Sets the Layer of this SimpleEnforcedProtocol.
   * @param layer The Layer of this SimpleEnforcedProtocol.
   */
  public void setLayer(int layer);
  
}
