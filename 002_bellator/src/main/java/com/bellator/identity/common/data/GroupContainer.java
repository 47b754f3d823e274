/*
 * A JAXB list type, GroupListType, that keeps its Groups in DomainMemberContainer storage and
 * exposes them as a groups wrapper element with one group child per entry.
 */
package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.GroupAdapter;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType ( name="GroupListType" )
public class GroupContainer
    extends DomainMemberContainer<Group>
{

  public GroupContainer()
  {
  }

  public GroupContainer(List<Group> TheGroups)
  {
    setDomainMembers(TheGroups);
  }

  public void setGroups(List<Group> groups)
  {
    setDomainMembers(groups);
  }

  // Group is an interface, which JAXB cannot bind directly, so each element is marshalled through
  // GroupAdapter.
  @XmlElementWrapper(name="groups")
  @XmlElement(name="group")
  @XmlJavaTypeAdapter ( GroupAdapter.class )
  public List<Group> getGroups()
  {
    return getDomainMembers();
  }
}
