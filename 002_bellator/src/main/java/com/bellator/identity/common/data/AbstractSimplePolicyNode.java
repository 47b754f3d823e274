/*
 * A small value object holding a policy node's id and dirty status id, with copy helpers and value
 * equality. Any SimplePolicyNode can be compared with it or copied into it, and a full PolicyNode
 * can also be copied into it.
 */
package com.bellator.identity.common.data;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SimplePolicyNodeType")
public class AbstractSimplePolicyNode implements SimplePolicyNode
{

  private int id;
  private int dirtyStatusId;

  /**
   * Fills both fields from the given node, so a null node throws NullPointerException at
   * node.getId().
   */
  public AbstractSimplePolicyNode(SimplePolicyNode node)
  {
    setValues(node);
  }

  public AbstractSimplePolicyNode()
  {
  }

  public int getDirtyStatusId()
  {
    return dirtyStatusId;
  }

  public void setDirtyStatusId(int dirtyStatusId)
  {
    this.dirtyStatusId = dirtyStatusId;
  }

  public int getId()
  {
    return id;
  }

  public void setId(int id)
  {
    this.id = id;
  }

  public void setValues(SimplePolicyNode node)
  {
    setId(node.getId());
    setDirtyStatusId(node.getDirtyStatusId());
  }
  
  /**
   * Takes only the id and dirty status id from the full PolicyNode; nothing else from it is kept.
   */
  public void setValues(PolicyNode node)
  {
    setId(node.getId());
    setDirtyStatusId(node.getDirtyStatusId());
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (obj == this)
    {
      return true;
    }
    // Compares against the interface, so another SimplePolicyNode class with the same id and dirty
    // status id is equal to this one.
    if (! (obj instanceof SimplePolicyNode))
    {
      return false;
    }

    SimplePolicyNode node = (SimplePolicyNode) obj;


    boolean equals = getId() == node.getId() &&
        getDirtyStatusId() == node.getDirtyStatusId();

    return equals;
  }

  @Override
  public int hashCode()
  {
    // XOR keeps hashCode consistent with equals; id 12 with status 4 hashes to 8.
    return getId() ^ getDirtyStatusId();
  }
}
