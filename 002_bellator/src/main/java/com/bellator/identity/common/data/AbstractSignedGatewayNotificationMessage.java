/*
 * Holds a signed payload and its signature as raw byte arrays on top of the gateway notification
 * fields it inherits. When bound to XML through JAXB, both arrays travel as Base64 text.
 */
package com.bellator.identity.common.data;

import com.bellator.common.jaxb.adapters.Base64ByteArrayAdapter;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType(name = "SignedGatewayNotificationMessage")
public abstract class AbstractSignedGatewayNotificationMessage extends AbstractGatewayNotificationMessage
{

  /**
   * Kept apart from signature so that a receiver can check the signature against exactly these
   * bytes; nothing here checks them.
   */
  private byte[] signedData;
  private byte[] signature;

  /**
   * The adapter is on the getter, so JAXB maps the property here and writes the bytes as Base64
   * text, not as raw binary.
   */
  @XmlJavaTypeAdapter(Base64ByteArrayAdapter.class)
  public byte[] getSignature()
  {
    return signature;
  }

  public void setSignature(byte[] signature)
  {
    this.signature = signature;
  }

  @XmlJavaTypeAdapter(Base64ByteArrayAdapter.class)
  public byte[] getSignedData()
  {
    return signedData;
  }

  public void setSignedData(byte[] signedData)
  {
    this.signedData = signedData;
  }
}
