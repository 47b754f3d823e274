package com.bellator.identity.imanager.backend.dao.vms;

/**
 * Base class for a virtual systems management object that can be grouped
 */
public class AbstractGroupableVirtualObject extends AbstractVirtualObject
{
    /**
     * Any virtual object can be the parent, not only a grouping one. Null when there is none.
     * Grouping objects compare it by name only.
     */
    private AbstractVirtualObject parent;

    public AbstractVirtualObject getParent()
    {
        return parent;
    }

    public void setParent(AbstractVirtualObject parent)
    {
        this.parent = parent;
    }
}
