package com.bellator.identity.common.data;

import com.bellator.common.annotations.Versioned;
import com.bellator.identity.common.data.jaxb.adapters.UserAdapter;

import java.security.Principal;
import java.util.Date;
import java.util.Set;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The class holds user credential information.
 */
@XmlJavaTypeAdapter(UserAdapter.class)
@Versioned
public interface User extends DomainMember, Principal, Groupable {

   /**
    * String representation of any user.
    */
   public static final String ALL_USER = "Any";

   /**
    * Bitmask value for a 'created' user.
    */
   public final static int STATUS_USER_CREATED = 0x00000001;

   /**
    * Bitmask value for a 'registered' user.
    */
   public final static int STATUS_USER_REGISTERED = 0x00000002;

   /**
    * Bitmask value for a licensed user.
    */
   public final static int STATUS_USER_LICENSED = 0x00000004;

   /**
    * Bitmask value for a 'removed' user.
    */
   public final static int STATUS_USER_REMOVED = 0x00000008;

   /**
    * Bitmask value for an 'auto registered' user.
    */
   public final static int STATUS_USER_AUTO_REGISTERED = 0x00000010;

   /**
    * Bitmask for locked user.
    */
   public final static int STATUS_USER_LOCKED = 0x00000020;

   /**
    * Bitmask for user capable of API access.
    */
   public final static int STATUS_USER_API_ACCESS = 0x00000040;

   /**
    * Bitmask value for all user status flags.
    */
   public final static int STATUS_ALL = STATUS_USER_CREATED |
         STATUS_USER_REGISTERED |
         STATUS_USER_LICENSED |
         STATUS_USER_REMOVED |
         STATUS_USER_AUTO_REGISTERED;

   /**
    * The uid is a boxed Integer, so it can be null. Unboxing it without a check throws
    * NullPointerException.
    */
   void setUid(final Integer uid);

   Integer getUid();

   /**
    * @return the status
    */
   public int getStatus();

   /**
    * @param status the status to set
    */
   public void setStatus(int status);

   /**
    * @return true if user is verified, false otherwise
    */
   public boolean isRegistered();

   /**
    * Sets whether the user is verified or not.
    *
    * @param registered the registered to set
    */
   public void setRegistered(boolean registered);

   /**
    * @return true if user is locked, false otherwise
    */
   public boolean isLocked();

   /**
    * Sets whether the user is locked or not.
    *
    * @param locked the locked to set
    */
   public void setLocked(boolean locked);

   /**
    * @return true if user is licensed, false otherwise
    */
   public boolean isActive();

   /**
    * Sets whether the user is licensed or not.
    *
    * @param active the active to set
    */
   public void setActive(boolean active);

   /**
    * @return true if user has API access, false otherwise
    */
   public boolean isApiAllowed();

   /**
    * Sets whether the user has API access.
    *
    * @param apiAllowed whether API access is allowed
    */
   public void setApiAllowed(boolean apiAllowed);

   /**
    * Set the user's e-mail address.
    *
    * @param email the e-mail address
    */
   void setEmail(final String email);

   /**
    * @return the e-mail address
    */
   String getEmail();

   /**
    * Set the user's role.
    *
    * @param role the role
    */
   public void setRole(Role role);

   /**
    * @return the user's role
    */
   public Role getRole();

   /**
    * @return the domain
    */
   @Override
   public Domain getDomain();

   /**
    * @param domain the domain to set
    */
   @Override
   public void setDomain(Domain domain);

   /**
    * @return the set of groups to which the user belongs
    */
   public Set<Group> getGroups();

   /**
    * @return the date for last successful login
    */
   public Date getLastLoginTime();

   /**
    * @param date the date for last successful login
    */
   public void setLastLoginTime(Date date);

   /**
    * @return the node for last successful login
    */
   public Node getLastLoginNode();

   /**
    * @param node the node for last successful login
    */
   public void setLastLoginNode(Node node);

   /**
    * @return the network for last successful login
    */
   public Network getLastLoginNetwork();

   /**
    * @param network the network for last successful login
    */
   public void setLastLoginNetwork(Network network);

   /**
    * @return the failed login count
    */
   public int getFailedLoginCount();

   /**
    * @param failedLoginCount the failed login count to set
    */
   public void setFailedLoginCount(int failedLoginCount);

   /**
    * @return the date for last failed login
    */
   public Date getLastFailedLoginTime();

   /**
    * @param date the date for last failed login
    */
   public void setLastFailedLoginTime(Date date);

   /**
    * @return the full name of the user
    */
   public String getPrincipalName();

   /**
    * @param fullName the full name of the user
    */
   public void setPrincipalName(String fullName);

   /**
    * @param modifyGroups whether the user may change groups (set on load, not stored)
    */
   public void setModifyGroups(boolean modifyGroups);

   /**
    * @param deleteGroups whether the user may delete groups (set on load, not stored)
    */
   public void setDeleteGroups(boolean deleteGroups);
}
