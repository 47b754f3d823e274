package com.bellator.identity.common.data;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * A message a gateway sends to the management server. It names the sending gateway by its system
 * ID; a gateway that is not yet registered has none (0). The message kinds are listed so that a
 * service taking this type can read each of them.
 */
@XmlType(name = "GatewayNotificationMessage")
@XmlSeeAlso({GatewayRegistrationNotificationMessage.class, GatewayOnlineNotificationMessage.class})
public abstract class AbstractGatewayNotificationMessage
{

  private int systemId;

  public int getSystemId()
  {
    return systemId;
  }

  public void setSystemId(int systemId)
  {
    this.systemId = systemId;
  }
}
