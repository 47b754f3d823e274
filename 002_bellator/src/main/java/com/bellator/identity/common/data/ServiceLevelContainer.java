package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.ServiceLevelAdapter;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * {@link ServiceLevel} instances need to be returned as a 
 * list within object models.  Wrap within this container 
 * in order to guide proper JAXB marshalling.
 */
@XmlType(name = "ServiceLevelListType")
public class ServiceLevelContainer
{

  /**
   * Holds the caller's list itself, not a copy; null until a list is set.
   */
  private List<ServiceLevel> serviceLevels;
  
  /**
   * Instantiate a new empty ServiceLevelContainer
   */
  public ServiceLevelContainer()
  {
    // JAXB needs this no-argument constructor to build the container when unmarshalling.
    super();
  }
  
  /**
   * Instantiate a new ServiceLevelContainer with a List<ServiceLevel>
   * @param serviceLevels The list of ServiceLevel instances.
   */
  public ServiceLevelContainer(List<ServiceLevel> serviceLevels)
  {
    super();
    this.setServiceLevels(serviceLevels);
  }

  /**
   * Sets this ServiceLevelContainer's collection of ServiceLevel instances
   * @param serviceLevels The list of ServiceLevel instances.
   */
  public void setServiceLevels(List<ServiceLevel> serviceLevels)
  {
    this.serviceLevels = serviceLevels;
  }

  /**
   * Gets this ServiceLevelContainer's collection of ServiceLevel instances
   * @return The list of ServiceLevel instances.
   */
  @XmlElementWrapper(name = "serviceLevels")
  @XmlElement(name = "serviceLevel")
  @XmlJavaTypeAdapter(ServiceLevelAdapter.class)
  public List<ServiceLevel> getServiceLevels()
  {
    // Marshals as a serviceLevels element with one serviceLevel child per entry, each converted
    // through ServiceLevelAdapter.
    return serviceLevels;
  }
  
}
