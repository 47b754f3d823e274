package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.SimpleNodeAdapter;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * {@link SimpleNode} instances need to be returned as a 
 * collection within object models.  Wrap within this container 
 * in order to guide proper JAXB marshalling.
 */
@XmlType(name = "SimpleNodeListType")
public class SimpleNodeContainer
{

  /**
   * Same reference the caller passed in; no copy is made, and it stays null until set.
   */
  private Collection<SimpleNode> nodes;
  
  /**
   * Instantiate a new empty SimpleNodeContainer
   */
  public SimpleNodeContainer()
  {
    // JAXB builds instances through this no-argument constructor.
    super();
  }
  
  /**
   * Instantiate a new SimpleNodeContainer with a Collection<SimpleNode>
   * @param nodes The collection of SimpleNode instances.
   */
  public SimpleNodeContainer(Collection<SimpleNode> nodes)
  {
    super();
    this.setSimpleNodes(nodes);
  }

  /**
   * Sets this SimpleNodeContainer's collection of SimpleNode instances
   * @param nodes The collection of SimpleNode instances.
   */
  public void setSimpleNodes(Collection<SimpleNode> nodes)
  {
    this.nodes = nodes;
  }

  /**
   * Gets this SimpleNodeContainer's collection of SimpleNode instances
   * @return The collection of SimpleNode instances.
   */
  @XmlElementWrapper(name = "nodes")
  @XmlElement(name = "node")
  @XmlJavaTypeAdapter(SimpleNodeAdapter.class)
  public Collection<SimpleNode> getSimpleNodes()
  {
    // Appears as nodes with a node child for each entry, each passed through SimpleNodeAdapter.
    return nodes;
  }
  
}
