/*
 * Holds a byte array with VARCHAR passed to AbstractUserType as its SQL type, using Base64 text as
 * the disassembled form. Since arrays are mutable, the type copies them and compares them by
 * content.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import java.io.Serializable;
import java.sql.Types;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Base64;
import org.hibernate.HibernateException;

public class Base64ByteArrayType extends AbstractUserType {

    public Base64ByteArrayType() {
        super(byte[].class, Types.VARCHAR);
    }

    @Override
    public Object deepCopy(Object value) throws HibernateException {
        if (value == null) {
            return value;
        }
        // Element-by-element copy, so later changes to the entity's array leave the copy
        // untouched.
        byte[] newArray = new byte[((byte[]) value).length];
        for (int i = 0; i < ((byte[]) value).length; i++) {
            newArray[i] = ((byte[]) value)[i];
        }
        return newArray;
    }

    @Override
    public boolean isMutable() {
        return true;
    }

    @Override
    public Object assemble(Serializable cached, Object owner) throws HibernateException {
        Object result = null;
        // A null or empty string gives null, so an empty array, which encodes to "", comes back as
        // null rather than a zero-length array.
        if (cached != null && cached.toString().length() > 0) result = Base64.decode(cached.toString().getBytes());
        return result;
    }

    @Override
    public Serializable disassemble(Object value) throws HibernateException {
        String result = null;
        if (value != null) result = new String(Base64.encode((byte[])value));
        return result;
    }

    @SuppressWarnings({"SimplifiableIfStatement"})
    @Override
    public boolean equals(Object x, Object y) {
        if (x == y) return true;
        if (x == null || y == null) return false;
        // Content comparison: two distinct arrays holding the same bytes count as equal.
        return Arrays.equals((byte[]) x, (byte[]) y);
    }

}
