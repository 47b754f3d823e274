/*
 * Keeps a group as its inherited domain-member fields plus a plain int array of member user IDs,
 * so the group can be passed around without full User objects. The array is set from another
 * SimpleGroup's array, built from a Group's users, or changed one ID at a time. Adding or removing
 * an ID replaces the array with a new one instead of editing it in place. Equality and hashing
 * reduce the array to one XOR summary from getUserIdsHashCode.
 */
package com.bellator.identity.common.data;

import java.util.Arrays;
import java.util.Collection;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SimpleGroupType")
public class DefaultSimpleGroup extends AbstractSimpleDomainMember
        implements SimpleGroup {

    public DefaultSimpleGroup(SimpleGroup group) {
        setValues(group);
    }

    public DefaultSimpleGroup(Group group) {
        setValues(group);
    }

    public DefaultSimpleGroup() {

    }

    public void addUser(User user) {
        addUser(user.getId());
    }

    @Override
    public void addUser(int userId) {
        if (userIds != null) {
            // A negative binarySearch result means the ID was not found. The array then grows by
            // one and the new ID goes in the last slot, e.g. [3, 7] plus 9 gives [3, 7, 9]. An ID
            // that is found leaves the array untouched.
            if (Arrays.binarySearch(userIds, userId) < 0) {
                int[] temp = new int[userIds.length + 1];
                System.arraycopy(userIds, 0, temp, 0, userIds.length);
                temp[temp.length - 1] = userId;
                this.userIds = temp;
            }
        } else {
            userIds = new int[] { userId };
        }
    }

    public void removeUser(User user) {
        removeUser(user.getId());
    }

    @Override
    public void removeUser(int userId) {
        int index = 0;
        // A non-negative result is the ID's position. The two loops copy the entries before and
        // after it into an array one shorter, so removing 7 from [3, 7, 9] gives [3, 9]. An absent
        // ID changes nothing.
        if ((index = Arrays.binarySearch(userIds, userId)) >= 0) {
            int[] temp = new int[userIds.length - 1];
            for (int i = 0; i < index; ++i) {
                temp[i] = userIds[i];
            }
            for (int i = index + 1; i < userIds.length; ++i) {
                temp[i - 1] = userIds[i];
            }
            userIds = temp;
        }
    }

    public void removeAllUsers() {
        userIds = null;
    }

    @Override
    public int[] getUserIds() {
        return userIds;
    }

    @Override
    public void setUserIds(int[] userIds) {
        this.userIds = userIds;
    }

    public void setUsers(Collection<User> users) {
        if (users != null) {
            // IDs are stored in the collection's iteration order; a null collection sets the array
            // to null instead.
            int[] temp = new int[users.size()];
            int current = 0;
            for (User user : users) {
                temp[current] = user.getId();
                ++current;
            }
            setUserIds(temp);
        } else {
            setUserIds(null);
        }
    }

    @Override
    public int getUserIdsHashCode() {
        // XOR folds each ID into the seed, so order does not matter: IDs 1 and 2 in either order
        // give 456890 ^ 1 ^ 2 = 456889. A null array and an empty one both yield 456890.
        int hashCode = 456890;
        if (userIds != null) {
            for (int i = 0; i < userIds.length; ++i) {
                hashCode ^= userIds[i];
            }
        }
        return hashCode;
    }

    public void setValues(SimpleGroup group) {
        super.setValues(group);
        setUserIds(group.getUserIds());
    }

    public void setValues(Group group) {
        super.setValues(group);
        setUsers(group.getUsers());
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SimpleGroup)) {
            return false;
        }

        SimpleGroup otherGroup = (SimpleGroup) other;
        boolean equals = super.equals(otherGroup);
        if (equals) {
            // Once the superclass fields match, only the XOR summaries are compared, so [1, 2] and
            // [2, 1] count as equal.
            equals &= (getUserIdsHashCode() == otherGroup.getUserIdsHashCode());
        }

        return equals;
    }

    @Override
    public int hashCode() {
        return super.hashCode() ^ getUserIdsHashCode();
    }

    private int[] userIds;
}
