/*
 * Data holder for a grouping node in a virtual-management tree. It keeps a collection of member
 * objects and a collection of nested groups of its own concrete type, and inherits a parent link
 * from the groupable base. equals and hashCode build on the base class's results and add members,
 * sub-groups and the parent's name, while toString reports counts rather than contents.
 */
package com.bellator.identity.imanager.backend.dao.vms;

import com.bellator.common.util.ObjectUtil;

import java.util.Collection;

/**
 * Base class for a virtual systems management object that can be organized into groups
 */
public class AbstractGroupingVirtualObject<M extends AbstractGroupableVirtualObject, G extends AbstractGroupingVirtualObject<M, G>>
    extends AbstractGroupableVirtualObject
{
    /**
     * Members of this group; may be null, which toString reports as a count of 0.
     */
    private Collection<M> members;

    /**
     * Nested groups of the same concrete type G, forming a tree below this group.
     */
    private Collection<G> subGroups;

    public Collection<M> getMembers()
    {
        return members;
    }

    public void setMembers(Collection<M> members)
    {
        this.members = members;
    }

    public Collection<G> getSubGroups()
    {
        return subGroups;
    }

    public void setSubGroups(Collection<G> subGroups)
    {
        this.subGroups = subGroups;
    }

    /**
     * Requires the exact same runtime class, so a Folder never equals a ResourcePool with the same
     * contents. The parent is compared by name only, so the check does not walk up into the
     * parent's own members and sub-groups; two null parents match.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (obj == null || getClass() != obj.getClass())
        {
            return false;
        }
        return (super.equals(obj) &&
                ObjectUtil.equals(getMembers(), ((AbstractGroupingVirtualObject<?, ?>) obj).getMembers()) &&
                ObjectUtil.equals(getSubGroups(), ((AbstractGroupingVirtualObject<?, ?>) obj).getSubGroups()) &&
                ObjectUtil.equals((getParent() != null ? getParent().getName() : null),
                        (((AbstractGroupingVirtualObject<?, ?>) obj).getParent() != null ? ((AbstractGroupingVirtualObject<?, ?>) obj).getParent().getName() : null)));
    }

    @Override
    public int hashCode()
    {
        // XOR-combines the same parts that equals compares, so equal objects hash alike; a null
        // member or sub-group collection contributes 0 and leaves the result unchanged.
        return (super.hashCode()) ^
        ((getMembers() != null) ? getMembers().hashCode() : 0) ^
        ((getSubGroups() != null) ? getSubGroups().hashCode() : 0) ^
        ((getParent() != null) ? getParent().getName().hashCode() : 0);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + ": "
            + "Name = " + getName()
            + ", member count: " + ((getMembers() != null) ? getMembers().size() : 0)
            + ", parent: " + ((getParent() != null) ? getParent().getName() : "none")
            + ", num sub-groups: " + ((getSubGroups() != null) ? getSubGroups().size() : 0);
    }
}
