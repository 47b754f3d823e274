package com.bellator.identity.common.data;

import com.bellator.common.annotations.Versioned;
import com.bellator.identity.common.data.jaxb.adapters.GroupAdapter;

import java.util.Set;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * JAXB cannot bind an interface directly, so it marshals and unmarshals every Group through
 * GroupAdapter.
 */
@XmlJavaTypeAdapter (GroupAdapter.class)
@Versioned
public interface Group
    extends DomainMember,
            Groupable
{

  // Membership changes go through these methods. The raw users set is reserved for persistence.
  void addUser(User user);

  void removeUser(User user);

  void removeAllUsers();

  /**
   * Should only be used by persistence layer.
   */
  Set<User> getUsers();

  /**
   * Should only be used by persistence layer.
   */
  void setUsers(Set<User> users);

  /**
   * Returns the hashcode of the users of this group.
   */
  int getUsersHashCode();

  /**
   * Whether or not VCOPS is enabled to monitor this group i.e. for VCOPS to
   * source users in this group.
   */
  boolean isVcopsMonitoringEnabled();

  void setVcopsMonitoringEnabled(boolean enabled);

  /**
   * Get the auto member criteria for this group. Users that match this criteria
   * will be automatically added as members of this group.
   *
   * @return The search criteria.
   */
  String getAutoMemberCriteria();

  /**
   * Sets the auto member criteria for this group. Users that match this
   * criteria will be automatically added as members of this group.
   *
   * @param thePredicates Null for no auto members.
   */
  void setAutoMemberCriteria(String thePredicates);

  int getCount();

  void setCount(int theCount);
}
