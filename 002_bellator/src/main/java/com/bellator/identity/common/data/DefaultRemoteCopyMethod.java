package com.bellator.identity.common.data;

import com.bellator.common.util.StringUtil;

import javax.xml.bind.annotation.XmlType;

/**
 * Default implementation of {@link RemoteCopyMethod}.
 */
@XmlType(name = "RemoteCopyMethodType")
public final class DefaultRemoteCopyMethod extends AbstractAuditableDataObject implements RemoteCopyMethod {

    private String description;
    private String name;
    private String protocol;

    /**
     * The default constructor
     */
    public DefaultRemoteCopyMethod() {
        super();
    }

    /**
     * Constructor that copies the provided remote copy method.
     *
     * @param method The remote copy method that will be copied
     */
    public DefaultRemoteCopyMethod(final RemoteCopyMethod method) {
        // The superclass constructor takes the inherited state from the source. setValues then
        // copies this class's name, description and protocol.
        super(method);
        setValues(method);
    }

    /**
     * Constructor that accepts the provided arguments
     *
     * @param id          The identifier of the remote copy method to set
     * @param name        The name of the remote copy method to set
     * @param description The description of the remote copy method to set
     * @param protocol    The protocol of the remote copy method to set
     */
    public DefaultRemoteCopyMethod(final int id, final String name,
                                   final String description, final String protocol) {
        // Chains to the default constructor so superclass setup runs before any field is assigned.
        this();
        setId(id);
        setName(name);
        setDescription(description);
        setProtocol(protocol);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        // Equality accepts any RemoteCopyMethod implementation, not just this class. The inherited
        // fields must match, and so must name, description and protocol. StringUtil compares the
        // strings, so two nulls count as equal.
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RemoteCopyMethod)) {
            return false;
        }
        final RemoteCopyMethod other = (RemoteCopyMethod) obj;
        return super.equals(obj) && StringUtil.equals(getName(), other.getName())
                && StringUtil.equals(getDescription(), other.getDescription())
                && StringUtil.equals(getProtocol(), other.getProtocol());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return description;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getProtocol() {
        return protocol;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // XOR of the inherited hash and the three string hashes, with null counting as 0. These
        // are the same fields equals uses. Equal strings in two fields cancel: name "a" with
        // description "a" adds 0.
        return super.hashCode() ^ (getName() != null ? getName().hashCode() : 0)
                ^ (getDescription() != null ? getDescription().hashCode() : 0)
                ^ (getProtocol() != null ? getProtocol().hashCode() : 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDescription(final String description) {
        this.description = description;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setProtocol(final String protocol) {
        this.protocol = protocol;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValues(final DataObject obj, final boolean resetOwnedObjects) {
        // Inherited values are copied before this class's own fields.
        super.setValues(obj, resetOwnedObjects);
        if (obj instanceof DefaultRemoteCopyMethod) {
            setName(((RemoteCopyMethod) obj).getName());
            setDescription(((RemoteCopyMethod) obj).getDescription());
            setProtocol(((RemoteCopyMethod) obj).getProtocol());
        }
    }

    @Override
    protected Object[] getAuditMessageValues() {
        return null;
    }
}
