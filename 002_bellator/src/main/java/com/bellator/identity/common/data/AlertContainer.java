/*
 * Wraps a collection of alerts so that JAXB can write it as an alerts element with one alert child
 * per entry. Each entry goes through AlertAdapter on the way in and out.
 */
package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.AlertAdapter;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType(name = "AlertContainerType")
public class AlertContainer
{
  private Collection<Alert> entries;

  public AlertContainer()
  {
    super();
  }

  /**
   * Keeps the caller's collection reference; later changes to that collection show through
   * getAlerts.
   */
  public AlertContainer(Collection<Alert> entries)
  {
    setAlerts(entries);
  }

  public void setAlerts(Collection<Alert> entries)
  {
    this.entries = entries;
  }

  /**
   * Produces an alerts wrapper with repeated alert children; a null collection gives no wrapper at
   * all.
   */
  @XmlElementWrapper(name = "alerts")
  @XmlElement(name = "alert")
  @XmlJavaTypeAdapter(AlertAdapter.class)
  public Collection<Alert> getAlerts()
  {
    return entries;
  }
}
