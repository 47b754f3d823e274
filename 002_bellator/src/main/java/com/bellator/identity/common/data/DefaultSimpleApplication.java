/*
 * A plain holder for an application reduced to ids and match data: an id, a dirty status id, a
 * protocol id, a port range and an ICMP type code. It is filled either from another
 * SimpleApplication, field by field, or from a full Application. In the second case the single
 * attribute goes into one of the two match slots according to its runtime type. Equality and
 * hashing cover all five fields.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.ObjectUtil;

import javax.xml.bind.annotation.XmlType;

/**
 * Default implementation of {@link SimpleApplication}
 */
@XmlType(name = "SimpleApplicationType")
public class DefaultSimpleApplication implements SimpleApplication {

    private int id;
    private int dirtyStatusId;
    private PortRange portRange;
    private IcmpTypeCode typeCode;
    private int protocolId;

    /**
     * Constructor that copies the provided application.
     *
     * @param app The application to copy over.
     */
    public DefaultSimpleApplication(final SimpleApplication app) {
        super();
        // A null app fails with NullPointerException, because setValues reads from it without a
        // check.
        setValues(app);
    }

    /**
     * Constructor that instantiates a SimpleApplication from an Application, anticipating
     * that its attribute() maps to either a PortRange or IcmpTypeCode.
     *
     * @param app The application to copy over.
     */
    public DefaultSimpleApplication(final Application app) {
        super();
        setValues(app);
    }

    /**
     * The default constructor
     */
    public DefaultSimpleApplication() {
        super();
    }


    @Override
    public int getDirtyStatusId() {
        return dirtyStatusId;
    }

    public void setDirtyStatusId(final int dirtyStatusId) {
        this.dirtyStatusId = dirtyStatusId;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(final int id) {
        this.id = id;
    }

    @Override
    public PortRange getPortRange() {
        return portRange;
    }

    @Override
    public void setPortRange(final PortRange portRange) {
        this.portRange = portRange;
    }

    @Override
    public int getProtocolId() {
        return protocolId;
    }

    @Override
    public void setProtocolId(final int protocolId) {
        this.protocolId = protocolId;
    }

    @Override
    public IcmpTypeCode getTypeCode() {
        return typeCode;
    }

    @Override
    public void setTypeCode(final IcmpTypeCode typeCode) {
        this.typeCode = typeCode;
    }

    /**
     * Set the values of the provided application.
     *
     * @param app The application to set.
     */
    public void setValues(final SimpleApplication app) {
        // Assigns the source's port range and type code objects as they are, so both instances
        // then refer to the same objects.
        setId(app.getId());
        setDirtyStatusId(app.getDirtyStatusId());
        setPortRange(app.getPortRange());
        setProtocolId(app.getProtocolId());
        setTypeCode(app.getTypeCode());
    }

    public void setValues(final Application app) {
        setId(app.getId());
        setDirtyStatusId(app.getDirtyStatusId());
        // The attribute fills at most one slot. A PortRange sets the port range and leaves the
        // type code null, and an IcmpTypeCode does the reverse. Anything else, including null,
        // leaves both slots null.
        setPortRange((app.getAttribute() instanceof PortRange) ? (PortRange)app.getAttribute() : null);
        // Requires getProtocol() to be non-null; otherwise this throws NullPointerException after
        // the id, dirty status id and port range are already set.
        setProtocolId(app.getProtocol().getId());
        setTypeCode((app.getAttribute() instanceof IcmpTypeCode) ? (IcmpTypeCode)app.getAttribute() : null);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof SimpleApplication)) {
            return false;
        }

        final SimpleApplication app = (SimpleApplication) obj;
        // Compares every field, using ObjectUtil.equals for the two object fields, so it matches
        // any SimpleApplication implementation that holds the same values.
        boolean equals = getId() == app.getId()
                && ObjectUtil.equals(getPortRange(), app.getPortRange())
                && ObjectUtil.equals(getTypeCode(), app.getTypeCode())
                && getProtocolId() == app.getProtocolId()
                && getDirtyStatusId() == app.getDirtyStatusId();
        return equals;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // XOR of the int fields and the two object hashes, with null counting as 0. For id 5,
        // protocol id 6, dirty status id 0 and both slots null, the result is 5 ^ 6 = 3.
        return getId() ^ (getPortRange() != null ? getPortRange().hashCode() : 0)
                ^ (getTypeCode() != null ? getTypeCode().hashCode() : 0)
                ^ getProtocolId() ^ getDirtyStatusId();
    }
}
