package com.bellator.identity.common.data;

import com.bellator.common.util.ObjectUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.jaxb.adapters.GroupAdapter;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * DefaultUser implementation.
 */
@XmlType(name = "UserType")
public class DefaultUser extends AbstractDomainMember implements User {

     /** Hash pattern. */
    private static final Pattern HASH_PATTERN = Pattern.compile("([a-f]|[0-9]){64}");

    /** unique integer identifier. */
    private Integer uid;

    /** Status field for user. */
    private int status;

    /** Email address of user. */
    private String email;

    /** User role. */
    private transient Role role;

    /** Groups of the user. */
    protected transient Set<Group> groups;

    /** Last login information. */
    private Date lastLoginTime;

    /** Node last logged into. */
    private transient Node lastLoginNode;

    /** Last login network. */
    private transient Network lastLoginNetwork;

    /** Failed Login count. */
    private int failedLoginCount;

    /** Date of last failed logon. */
    private Date lastFailedLoginTime;

    /** Whether the user may change groups; set on load, not stored. */
    private transient boolean modifyGroups;

    /** Whether the user may delete groups; set on load, not stored. */
    private transient boolean deleteGroups;

    /** Domain uid for SSO users. */
    private String principalName;

    /** Copy constructor.
     *
     * @param copy User to copy data from
     */
    public DefaultUser(final User copy) {
        // Both constructors set domain object type 1, the same value getType() returns. Keep the
        // two in step.
        setDomainObjectType(1);
        // Copies every field from the source. Groups are copied into a new set, and role and last
        // login node are cloned.
        setValues(copy);
    }

    /** Default constructor. */
    public DefaultUser() {
        setDomainObjectType(1);
    }

    /**  Name of this user in SSO systems.
     *
     * @return SSO Name
     */
    @Override
    public String getPrincipalName() {
        return principalName;
    }

    /** Set Name of this user in SSO systems.
     *
     * @param val SSO Name
     */
    @Override
    public void setPrincipalName(final String val) {
        principalName = val;
    }

    /** @return the failedLoginCount */
    @Override
    public int getFailedLoginCount() {
        return failedLoginCount;
    }

    /** @param val the failedLoginCount to set */
    @Override
    public void setFailedLoginCount(final int val) {
        this.failedLoginCount = val;
    }

    /** @return the last failed logon time */
    @Override
    public Date getLastFailedLoginTime() {
        return lastFailedLoginTime;
    }

    /** Set the Date/Time of last failed logon.
     *
     * @param val Login time
     */
    @Override
    public void setLastFailedLoginTime(final Date val) {
        this.lastFailedLoginTime = val;
    }

    /** @return the lastLoginTime */
    @Override
    public Date getLastLoginTime() {
        return lastLoginTime;
    }

    /** @param val the lastLoginTime to set */
    @Override
    public void setLastLoginTime(final Date val) {
        this.lastLoginTime = val;
    }

    /** @return the lastLoginNode */
    @Override
    public Node getLastLoginNode() {
        return lastLoginNode;
    }

    /** @param val the lastLoginNode to set */
    @Override
    public void setLastLoginNode(final Node val) {
        this.lastLoginNode = val;
    }

    /** @return always null; the last login network is not kept */
    @Override
    public Network getLastLoginNetwork() {
        return null;
    }

    /** Ignored; the last login network is not kept. */
    @Override
    public void setLastLoginNetwork(final Network val) {
    }

    /** Set unique identifier.
     *
     * @param val unique identifier
     */
    @Override
    public void setUid(final Integer val) {
        this.uid = val;
    }

    /** @return unique identifier */
    @Override
    public Integer getUid() {
        return uid;
    }

    /** Check for a bit configuration in the object status.
     *
     * @param statusBit status flag to check
     * @return true if the status bit is set
     */
    protected boolean checkStatus(final int statusBit) {
        // True only when every bit in statusBit is set. A mask of several bits needs all of them,
        // and a mask of 0 always gives true.
        return ((status & statusBit) == statusBit);
    }

    /** Set bits for an object status.
     *
     * @param bitValue status bit to set
     * @param doSet true to set bit
     */
    protected void setStatusBit(final int bitValue, final boolean doSet) {
        // OR sets the bits and AND-NOT clears them, leaving other flags alone. Example: status 6
        // (registered and active) cleared with 4 becomes 2.
        this.status = doSet ? status | bitValue : status & ~bitValue;
    }

    /** @return status of this User */
    @Override
    public int getStatus() {
        return status;
    }

    /** @param status status of this User */
    @Override
    public void setStatus(final int status) {
        this.status = status;
    }

    /** @return registered status of this User */
    @Override
    public boolean isRegistered() {
        // The status int packs independent flags: 2 registered, 4 active, 32 locked, 64 api
        // allowed. setStatus() overwrites all of them at once.
        return checkStatus(2);
    }

    /** @param registered registered status of this User */
    @Override
    public void setRegistered(final boolean registered) {
        setStatusBit(2, registered);
    }

    /** @return locked status of this User */
    @Override
    public boolean isLocked() {
        return checkStatus(32);
    }

    /** @param locked locked status of this User */
    @Override
    public void setLocked(final boolean locked) {
        setStatusBit(32, locked);
    }

    /** @return active stauts of this User */
    @Override
    public boolean isActive() {
        return checkStatus(4);
    }

    /** @param active set active stauts of this User */
    @Override
    public void setActive(final boolean active) {
        setStatusBit(4, active);
    }

    /** @return api allowed stauts of this User */
    @Override
    public boolean isApiAllowed() {
        return checkStatus(64);
    }

    /** @param apiAllowed set api allowed stauts of this User */
    @Override
    public void setApiAllowed(final boolean apiAllowed) {
        setStatusBit(64, apiAllowed);
    }

    /** @param val Email address */
    @Override
    public void setEmail(final String val) {
        this.email = val;
    }

    /** @return Email address */
    @Override
    public String getEmail() {
        return email;
    }

    /** @param val role of this User */
    @Override
    public void setRole(final Role val) {
        this.role = val;
    }

    /** @return role of this User */
    @Override
    public Role getRole() {
        return role;
    }

    /** @return groups of this User */
    @Override
    @XmlElementWrapper(name = "groups")
    @XmlElement(name = "group")
    @XmlJavaTypeAdapter(GroupAdapter.class)
    public Set<Group> getGroups() {
        return groups;
    }

    /** @param groups groups of this User */
    public void setGroups(final Set<Group> groups) {
        this.groups = groups;
    }

    /** Set this objects values using an existing object.
     *
     * @param obj Object to use
     * @param resetOwnedObjects true to set new empty list of objects
     */
    @Override
    public void setValues(final DataObject obj, final boolean resetOwnedObjects) {
        super.setValues(obj, resetOwnedObjects);

        // Any other DataObject only gets the superclass values.
        if (obj instanceof User) {
            User user = (User) obj;

            setUid(user.getUid());
            setEmail(user.getEmail());
            setStatus(user.getStatus());
            // A new HashSet means later changes to either user's set do not affect the other,
            // though the Group objects are shared. A null source gives an empty set, never null.
            setGroups(user.getGroups() != null ? new HashSet<Group>(user.getGroups()) : new HashSet<Group>());
            setUniqueOsIdentifier(user.getUniqueOsIdentifier());
            setLastLoginTime(user.getLastLoginTime());
            setFailedLoginCount(user.getFailedLoginCount());
            setLastFailedLoginTime(user.getLastFailedLoginTime());
            setPrincipalName(user.getPrincipalName());

            // Role, node and network are cloned so the copy does not share them. A null source
            // value or a failed clone leaves this user's current value in place instead of
            // clearing it.
            try {
                if (user.getRole() != null) {
                    setRole((Role) user.getRole().clone());
                }
            } catch (CloneNotSupportedException e) {
                getLog().warn("Error", e);
            }

            try {
                if (user.getLastLoginNode() != null) {
                    setLastLoginNode((Node) user.getLastLoginNode().clone());
                }
            } catch (CloneNotSupportedException e) {
                getLog().warn("Error", e);
            }

            // In this class setLastLoginNetwork discards its argument, so this block only has
            // effect where a subclass keeps the value.
            try {
                if (user.getLastLoginNetwork() != null) {
                    setLastLoginNetwork((Network) user.getLastLoginNetwork().clone());
                }
            } catch (CloneNotSupportedException e) {
                getLog().warn("Error", e);
            }
        }
    }

    /** @return Type */
    public final int getType() {
        return 1;
    }

    /** @param obj Object to compare
     * @return true if equal
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // Any User implementation can compare equal, not only DefaultUser.
        if (!(obj instanceof User)) {
            return false;
        }
        User user = (User) obj;
        // Groups, lastLoginTime and lastLoginNode are not compared. hashCode leaves out the same
        // fields, so equal users hash alike.
        return super.equals(obj)
                && Objects.equals(getUid(), user.getUid())
                && (getStatus() == user.getStatus())
                && StringUtil.equals(getEmail(), user.getEmail())
                && ObjectUtil.equals(getRole(), user.getRole())
                && ObjectUtil.equals(getPrincipalName(), user.getPrincipalName())
                && getFailedLoginCount() == user.getFailedLoginCount()
                && ObjectUtil.equals(getLastFailedLoginTime(),
                                     user.getLastFailedLoginTime());
    }

    /** @return hash code */
    @Override
    public int hashCode() {
        // XOR over the same fields equals() compares. Any field added to one must be added to the
        // other.
        return super.hashCode()
                ^ getStatus()
                ^ (getEmail() != null ? getEmail().hashCode() : 0)
                ^ (getRole() != null ? getRole().hashCode() : 0)
                ^ (getPrincipalName() != null ? getPrincipalName().hashCode() : 0)
                ^ getFailedLoginCount()
                ^ (getLastFailedLoginTime() != null ? getLastFailedLoginTime().hashCode() : 0)
                ^ (getUid() != null ? getUid().hashCode() : 0);
    }

    /** @return Properties from this object to use in a String representation */
    @Override
    protected Collection getToStringMethods() {
        Collection toStringMethods = super.getToStringMethods();

        // Remove through the iterator. Removing from the collection inside this loop would throw
        // ConcurrentModificationException.
        for (Iterator it = toStringMethods.iterator(); it.hasNext();) {
            Method m = (Method) it.next();
            // Groups are left out of the string form.
            if (m.getName().equals("getGroups")) {
                it.remove();
            }
        }

        return toStringMethods;
    }

    /**
     * This is where we provide the information for use in formatting the Audit Message.
     * @return Object value or null.
     */
    @Override
    protected Object[] getAuditMessageValues() {
        // Values are in order: name, email, role name, groups. A null role throws
        // NullPointerException here. A blank email is replaced by the empty placeholder.
        Object[] returnObj = {
                getName(),
                StringUtil.defined(getEmail()) ? getEmail() : Strings.EMPTY_MULTIVALUE_SEPARATOR_VALUE,
                getRole().getName(),
                getGroupsAuditMessage(),
        };
        return returnObj;
    }

    /**
     * Gets the group list as a separated string.
     * @return The list of groups formated for Audit.
     */
    private String getGroupsAuditMessage() {
        StringBuffer strbf = new StringBuffer();
        // Null or empty groups give the empty placeholder. Otherwise names are joined with the
        // separator only between entries, e.g. A and B give A, separator, B. The order is the
        // set's iteration order, which a HashSet does not fix.
        if (getGroups() != null && getGroups().size() > 0) {
            Iterator<Group> itr = getGroups().iterator();
            while (itr.hasNext()) {
                Group grp = itr.next();
                if (strbf.length() > 0) {
                    strbf.append(Strings.MULTIVALUE_SEPARATOR_AUDIT_VALUE);
                }
                strbf.append(grp.getName());
            }
        } else {
            strbf.append(Strings.EMPTY_MULTIVALUE_SEPARATOR_VALUE);
        }

        return strbf.toString();
    }

    /**
     * The identifier is the user name, so setting one sets the other.
     */
    @Override
    public String getIdentifier() {
        return getName();
    }

    @Override
    public void setIdentifier(String identifier) {
        setName(identifier);
    }

    @Override
    public void setModifyGroups(boolean modifyGroups) {
        this.modifyGroups = modifyGroups;
    }

    @Override
    public void setDeleteGroups(boolean deleteGroups) {
        this.deleteGroups = deleteGroups;
    }
}
