/*
 * A small value holder for an enforced protocol's id, layer and logging flag. It is copied from
 * either a SimpleEnforcedProtocol or a full EnforcedProtocol by the same field-by-field code, and
 * compared on all three fields.
 */
package com.bellator.identity.common.data;

import javax.xml.bind.annotation.XmlType;

/**
 * Default implementation of {@link SimpleEnforcedProtocol}
 */
@XmlType(name = "SimpleEnforcedProtocolType")
public class DefaultSimpleEnforcedProtocol implements SimpleEnforcedProtocol {

    private int id;
    private int layer;
    private boolean loggingOn;

    /**
     * Constructor that copies the provided protocol.
     *
     * @param app The protocol to copy over.
     */
    public DefaultSimpleEnforcedProtocol(final SimpleEnforcedProtocol app) {
        // A null argument fails with NullPointerException inside setValues; the same holds for the
        // EnforcedProtocol constructor below.
        setValues(app);
    }

    public DefaultSimpleEnforcedProtocol(final EnforcedProtocol app) {
        setValues(app);
    }

    /**
     * The default constructor
     */
    public DefaultSimpleEnforcedProtocol() {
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
    public int getLayer() {
        return layer;
    }

    @Override
    public void setLayer(final int layer) {
        this.layer = layer;
    }

    @Override
    public boolean isLoggingOn() {
        return loggingOn;
    }

    public void setLoggingOn(final boolean loggingOn) {
        this.loggingOn = loggingOn;
    }

    /**
     * Copy the values of the provided protocol.
     *
     * @param app The protocol to copy from.
     */
    public void setValues(final SimpleEnforcedProtocol app) {
        setId(app.getId());
        setLayer(app.getLayer());
        setLoggingOn(app.isLoggingOn());
    }

    /**
     * Reads the same three values as the overload above, through the EnforcedProtocol type.
     */
    public void setValues(final EnforcedProtocol app) {
        setId(app.getId());
        setLayer(app.getLayer());
        setLoggingOn(app.isLoggingOn());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof SimpleEnforcedProtocol)) {
            return false;
        }

        final SimpleEnforcedProtocol app = (SimpleEnforcedProtocol) obj;
        // Matches any SimpleEnforcedProtocol implementation with the same id, layer and logging
        // flag.
        boolean equals = getId() == app.getId()
                && getLayer() == app.getLayer()
                && isLoggingOn() == app.isLoggingOn();
        return equals;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // When logging is on, the constant 324234 is XORed in. For id 3 and layer 4 the result is
        // 3 ^ 4 = 7 with logging off, and 7 ^ 324234 = 324237 with it on.
        return getId() ^ getLayer() ^ (isLoggingOn() ? 324234 : 0);
    }
}
