/*
 * Wraps a collection of component statuses so that JAXB can write it as an
 * applianceComponentStatuses element with one child per entry. It can also be serialized and
 * compared by content. Equality ignores order, and hashCode and toString both read the wrapped
 * collection.
 */
package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.ApplianceComponentStatusV2Adapter;

import java.io.Serializable;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.collections.CollectionUtils;

@XmlType(name="ApplianceComponentStatusV2CollectionType")
public class ApplianceComponentStatusV2Container implements Serializable
{
  /**
   * A fixed id, so serialized forms stay readable after compatible changes to the class.
   */
  private static final long serialVersionUID = - 6352357707515405668L;

  /**
   * Held as given; the setter and constructor store the caller's reference.
   */
  private Collection<ApplianceComponentStatusV2> componentStatuses;

  public ApplianceComponentStatusV2Container()
  {
  }

  /**
   * The parameter named domains is the component status collection.
   */
  public ApplianceComponentStatusV2Container(Collection<ApplianceComponentStatusV2> domains)
  {
    setApplianceComponentStatusV2Collection(domains);
  }

  public void setApplianceComponentStatusV2Collection(Collection<ApplianceComponentStatusV2> componentStatuses)
  {
    this.componentStatuses = componentStatuses;
  }

  @XmlElementWrapper(name="applianceComponentStatuses")
  @XmlElement(name="applianceComponentStatus")
  @XmlJavaTypeAdapter(ApplianceComponentStatusV2Adapter.class)
  public Collection<ApplianceComponentStatusV2> getApplianceComponentStatusV2Collection()
  {
    return componentStatuses;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj == this)
    {
      return true;
    }
    if (! (obj instanceof ApplianceComponentStatusV2Container))
    {
      return false;
    }

    // Equal when both collections hold the same elements, in any order
    ApplianceComponentStatusV2Container collection = (ApplianceComponentStatusV2Container) obj;
    // commons-collections disjunction counts repeats, so [A, B] against [B, A] leaves nothing and
    // is equal, while [A, A, B] against [A, B] leaves one A and is not equal.
    return CollectionUtils.disjunction(getApplianceComponentStatusV2Collection(), collection.getApplianceComponentStatusV2Collection()).size() == 0;
  }

  @Override
  public int hashCode()
  {
    // Multiplies the class hash by 31 and by the collection's hash; a null collection uses 1, so
    // the result is then classHash * 31.
    return getClass().hashCode() * 31 *
           (componentStatuses != null ? componentStatuses.hashCode() : 1);
  }

  @Override
  public String toString()
  {
    // Prints the simple class name and then the collection's own toString, which shows null when
    // no collection is set.
    return getClass().getSimpleName() +
           ": Component status: " + getApplianceComponentStatusV2Collection();
  }

}
