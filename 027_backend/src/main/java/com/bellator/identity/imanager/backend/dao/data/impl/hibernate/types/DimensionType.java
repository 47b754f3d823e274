/*
 * Maps a java.awt.Dimension to VARCHAR text of the form width, "x", height, for example "640x480".
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import java.awt.Dimension;
import java.io.Serializable;
import java.sql.Types;

import org.hibernate.HibernateException;

public class DimensionType extends AbstractUserType {

    private static final String SEPARATOR = "x";

    @Override
    public Object assemble(Serializable cached, Object owner) throws HibernateException {
        if (cached == null) {
            return cached;
        }
        String[] dims = cached.toString().split(SEPARATOR);
        // Splits on "x" and parses both parts, so "640x480" gives width 640 and height 480; text
        // without an "x" or with non-numeric parts raises a runtime exception.
        return new Dimension(Integer.parseInt(dims[0]), Integer.parseInt(dims[1]));
    }

    @Override
    public Serializable disassemble(Object value) throws HibernateException {
        // Width and height are cast to int; a value that is not a Dimension is written through
        // toString.
        return value != null ? value instanceof Dimension ? (int) ((Dimension) value).getWidth() + SEPARATOR + (int) ((Dimension) value).getHeight() : value.toString() : null;
    }


    public DimensionType() {
        super(Dimension.class, Types.VARCHAR);
    }

    @Override
    public Object deepCopy(Object value) throws HibernateException {
        // getSize returns a new Dimension, so the copy is independent of the entity's instance.
        return value != null ? ((Dimension)value).getSize() : null;
    }

    @Override
    public boolean isMutable() {
        return true;
    }
}
