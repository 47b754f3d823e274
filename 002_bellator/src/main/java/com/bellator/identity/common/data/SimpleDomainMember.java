package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.SimpleDomainMemberAdapter;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * This interface represents simplified POJO of a Domain Member (User, or Group)
 * @see User
 * @see Group
 */
@XmlJavaTypeAdapter(SimpleDomainMemberAdapter.class)
public interface SimpleDomainMember extends Dirty
{

  /**
   * Gets the Id of this SimpleDomainMember.
   * @return The Id of this SimpleDomainMember.
   */
  public int getId();

  /**
   * Sets the Id of this SimpleDomainMember.
   * @param id The Id of this SimpleDomainMember.
   */
  public void setId(int id);

}
