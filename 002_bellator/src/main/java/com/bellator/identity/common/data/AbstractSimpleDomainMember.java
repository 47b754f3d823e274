/*
 * A small value object holding a domain member's id and dirty status id, with copy helpers and
 * value equality. Any SimpleDomainMember can be compared with it or copied into it, and a full
 * DomainMember can also be copied into it.
 */
package com.bellator.identity.common.data;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SimpleDomainMemberType")
public class AbstractSimpleDomainMember implements SimpleDomainMember
{

  private int id;
  private int dirtyStatusId;

  /**
   * Copies both fields from node at once; a null node makes setValues throw NullPointerException.
   */
  public AbstractSimpleDomainMember(SimpleDomainMember node)
  {
    setValues(node);
  }

  public AbstractSimpleDomainMember()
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

  /**
   * Copies only id and dirty status id; the overload below does the same for a DomainMember, so
   * any fields it has beyond these two are dropped.
   */
  public void setValues(SimpleDomainMember node)
  {
    setId(node.getId());
    setDirtyStatusId(node.getDirtyStatusId());
  }
  
  public void setValues(DomainMember node)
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
    // The instanceof check on the interface lets any SimpleDomainMember implementation compare
    // equal when both ints match, not just this class.
    if (! (obj instanceof SimpleDomainMember))
    {
      return false;
    }

    SimpleDomainMember node = (SimpleDomainMember) obj;


    boolean equals = getId() == node.getId() &&
        getDirtyStatusId() == node.getDirtyStatusId();

    return equals;
  }

  @Override
  public int hashCode()
  {
    // XOR of the two ints, so equal objects share a hash; for example id 5 with status 3 gives 6,
    // and so does id 3 with status 5.
    return getId() ^ getDirtyStatusId();
  }
}
