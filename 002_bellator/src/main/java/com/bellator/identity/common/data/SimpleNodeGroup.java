package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.SimpleNodeGroupAdapter;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Encapsulates a node group definition in a lighter weight object.
 */
@XmlJavaTypeAdapter(SimpleNodeGroupAdapter.class)
public interface SimpleNodeGroup extends SimplePolicyNode
{
  /**
   * Adds a nodeId to this node group.
   * @param nodeId The node id to add.
   */
  public void addNode(int nodeId);

  /**
   * Removes a nodeId from this node group.
   * @param nodeId The nodeId to remove.
   */
  public void removeNode(int nodeId);

  /**
   * Gets an array of nodeIds for this node group.
   * @return An array of nodeIds for this node group.
   */
  public int[] getNodeIds();

  /**
   * Helper method to set nodeIds on this node group.
   * @param nodeIds The nodeIds to set.
   */
  public void setNodeIds(int[] nodeIds);

  /**
   * This method gets a hashCode for the nodeIds in a node group.
   * @return The hashCode for the nodeIds in a node group
   */
  public int getNodeIdsHashCode();
  
}
