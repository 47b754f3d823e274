/*
 * Exposes a list of User objects for XML binding as UserListType. The list lives in
 * DomainMemberContainer, so the constructor, setUsers and getUsers all share that one storage.
 */
package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.UserAdapter;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType(name = "UserListType")
public class UserContainer extends DomainMemberContainer<User> {

   public UserContainer() {
      super();
   }

   public UserContainer(final List<User> users) {
      super();
      setDomainMembers(users);
   }

   public void setUsers(final List<User> users) {
      setDomainMembers(users);
   }

   /**
    * Marshals as a users element with one user element per entry, each converted by UserAdapter.
    */
   @XmlElementWrapper(name = "users")
   @XmlElement(name = "user")
   @XmlJavaTypeAdapter(UserAdapter.class)
   public List<User> getUsers() {
      return getDomainMembers();
   }
}
