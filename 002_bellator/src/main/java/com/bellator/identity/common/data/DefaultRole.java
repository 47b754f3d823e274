/*
 * A role that holds a single name on top of the soft-delete data of its parent class; copying,
 * equality and hashing each run the parent's version first and then add the name.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.StringUtil;

import javax.xml.bind.annotation.XmlType;

/**
 * Default implementation of {@link Role}.
 */
@XmlType(name = "RoleType")
public class DefaultRole extends AbstractSoftDeletableDataObject implements Role {

    private String name;

    /**
     * The default constructor.
     */
    public DefaultRole() {
        super();
    }

    /**
     * Constructor that copies the provided role.
     *
     * @param role The role that will be copied.
     */
    public DefaultRole(final Role role) {
        super();
        setValues(role);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValues(final DataObject obj, final boolean resetOwnedObjects) {
        // Parent fields are copied first; the name is taken only when the source is a Role, so any
        // other data object leaves it unchanged.
        super.setValues(obj, resetOwnedObjects);
        if (obj instanceof Role) {
            setName(((Role) obj).getName());
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Role)) {
            return false;
        }
        final Role role = (Role) obj;
        // Matches any Role implementation, not only DefaultRole, as long as the parent comparison
        // also holds.
        return super.equals(obj) && StringUtil.equals(getName(), role.getName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // The name's hash is used only when StringUtil.defined accepts the name; otherwise 0 is
        // XORed in and the parent hash stays as it is.
        return super.hashCode() ^ (StringUtil.defined(getName()) ? getName().hashCode() : 0);
    }

    @Override
    protected Object[] getAuditMessageValues() {
        return new Object[] {getName()};
    }
}
