package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.SimpleNodeGroupAdapter;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * {@link SimpleNodeGroup} instances need to be returned as a 
 * collection within object models.  Wrap within this container 
 * in order to guide proper JAXB marshalling.
 */
@XmlType(name = "SimpleNodeGroupListType")
public class SimpleNodeGroupContainer
{

  /**
   * Stores the caller's collection by reference; null until a collection is set.
   */
  private Collection<SimpleNodeGroup> groups;
  
  /**
   * Instantiate a new empty SimpleNodeGroupContainer
   */
  public SimpleNodeGroupContainer()
  {
    // Required by JAXB to create the container during unmarshalling.
    super();
  }
  
  /**
   * Instantiate a new SimpleNodeGroupContainer with a Collection<SimpleNodeGroup>
   * @param groups The collection of SimpleNodeGroup instances.
   */
  public SimpleNodeGroupContainer(Collection<SimpleNodeGroup> groups)
  {
    super();
    this.setSimpleNodeGroups(groups);
  }

  /**
   * Sets this SimpleNodeGroupContainer's collection of SimpleNodeGroup instances
   * @param groups The collection of SimpleNodeGroup instances.
   */
  public void setSimpleNodeGroups(Collection<SimpleNodeGroup> groups)
  {
    this.groups = groups;
  }

  /**
   * Gets this SimpleNodeGroupContainer's collection of SimpleNodeGroup instances
   * @return The collection of SimpleNodeGroup instances.
   */
  @XmlElementWrapper(name = "nodegroups")
  @XmlElement(name = "nodegroup")
  @XmlJavaTypeAdapter(SimpleNodeGroupAdapter.class)
  public Collection<SimpleNodeGroup> getSimpleNodeGroups()
  {
    // Lowercase wrapper nodegroups holding nodegroup children, each converted by
    // SimpleNodeGroupAdapter; these names differ from the property name.
    return groups;
  }
  
}
