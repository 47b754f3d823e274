/*
 * Reduces a User to a uid and an active flag, on top of the values the superclass keeps, and
 * compares users by the superclass's equality together with these two values.
 */
package com.bellator.identity.common.data;

import javax.xml.bind.annotation.XmlType;

/**
 * User reduced to its uid and whether it is active. A user without a uid gets 0, which matches
 * no uid.
 */
@XmlType(name = "SimpleUserType")
public class DefaultSimpleUser extends AbstractSimpleDomainMember
        implements SimpleUser {

    public DefaultSimpleUser(User user) {
        setValues(user);
    }

    public DefaultSimpleUser() {
    }

    @Override
    public int getUid() {
        return uid;
    }

    @Override
    public void setUid(int uid) {
        this.uid = uid;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    public void setValues(User user) {
        super.setValues(user);
        // user must not be null; its Integer uid is unboxed only when present.
        setUid(user.getUid() != null ? user.getUid().intValue() : 0);
        setActive(user.isActive());
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Any SimpleUser can be equal to this one, not just this class, because the other side is
        // read only through its getters.
        if (!(other instanceof SimpleUser)) {
            return false;
        }

        SimpleUser otherUser = (SimpleUser) other;
        return super.equals(otherUser)
                && getUid() == otherUser.getUid()
                && isActive() == otherUser.isActive();
    }

    @Override
    public int hashCode() {
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false; every part of
        // the hash comes from a value that equals compares.
        return super.hashCode() ^ getUid() ^ (isActive() ? 1231 : 1237);
    }

    private int uid;
    private boolean active;
}
