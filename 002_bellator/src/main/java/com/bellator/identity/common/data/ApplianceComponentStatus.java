/*
 * Reports one component's state as an enum value with details and error text, mapped to XML by
 * ApplianceComponentStatusAdapter.
 */
package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.ApplianceComponentStatusAdapter;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlJavaTypeAdapter(ApplianceComponentStatusAdapter.class)
public interface ApplianceComponentStatus
{
  /**
   * ordinal() follows the order of declaration, so reordering these constants changes any
   * ordinal-based value.
   */
  public enum StatusType {None, OK, Note, NO};

  public StatusType getStatus();
  public String getDetails();
  public String getError();
}
