package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.SimpleGroupAdapter;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * {@link SimpleGroup} instances need to be returned as a 
 * collection within object models.  Wrap within this container 
 * in order to guide proper JAXB marshalling.
 */
@XmlType(name = "SimpleGroupListType")
public class SimpleGroupContainer
{

  /**
   * The caller's collection is stored as given, not copied, so later changes on either side are
   * shared; null until set.
   */
  private Collection<SimpleGroup> groups;
  
  /**
   * Instantiate a new empty SimpleGroupContainer
   */
  public SimpleGroupContainer()
  {
    // This no-argument form is required for JAXB unmarshalling.
    super();
  }
  
  /**
   * Instantiate a new SimpleGroupContainer with a Collection<SimpleGroup>
   * @param groups The collection of SimpleGroup instances.
   */
  public SimpleGroupContainer(Collection<SimpleGroup> groups)
  {
    super();
    this.setSimpleGroups(groups);
  }

  /**
   * Sets this SimpleGroupContainer's collection of SimpleGroup instances
   * @param groups The collection of SimpleGroup instances.
   */
  public void setSimpleGroups(Collection<SimpleGroup> groups)
  {
    this.groups = groups;
  }

  /**
   * Gets this SimpleGroupContainer's collection of SimpleGroup instances
   * @return The collection of SimpleGroup instances.
   */
  @XmlElementWrapper(name = "groups")
  @XmlElement(name = "group")
  @XmlJavaTypeAdapter(SimpleGroupAdapter.class)
  public Collection<SimpleGroup> getSimpleGroups()
  {
    // Written as a groups element wrapping one group element per entry via SimpleGroupAdapter.
    return groups;
  }
  
}
