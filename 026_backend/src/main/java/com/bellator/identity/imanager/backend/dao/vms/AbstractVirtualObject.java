package com.bellator.identity.imanager.backend.dao.vms;

import com.bellator.common.annotations.AffectsEquals;
import com.bellator.common.annotations.AffectsHashCode;
import com.bellator.common.util.ObjectUtil;

/**
 * Base class for every object read from a virtual systems management system. The id is whatever
 * the system identifies the object by: a UUID for VMware and XenServer virtual machines, a String
 * for hosts and for Nutanix objects.
 */
public class AbstractVirtualObject
{
    private Object id;

    private String name;

    @AffectsEquals
    @AffectsHashCode
    public Object getId()
    {
        return id;
    }

    public void setId(Object id)
    {
        this.id = id;
    }

    @AffectsEquals
    @AffectsHashCode
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Same concrete class, id and name.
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
        return ObjectUtil.equals(getId(), ((AbstractVirtualObject) obj).getId()) &&
                ObjectUtil.equals(getName(), ((AbstractVirtualObject) obj).getName());
    }

    @Override
    public int hashCode()
    {
        return ((getId() != null) ? getId().hashCode() : 0) ^
        ((getName() != null) ? getName().hashCode() : 0);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + ": "
            + "Name = " + getName()
            + ", id = " + getId();
    }
}
