/*
 * Maps a java.security.Key to VARCHAR text through KeyUtil, which encodes a key to a string and
 * decodes it back.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import com.bellator.common.security.KeyUtil;

import java.io.IOException;
import java.io.Serializable;
import java.security.Key;
import java.sql.Types;

import org.hibernate.HibernateException;

public class KeyType extends AbstractUserType {

    public KeyType() {
        super(Key.class, Types.VARCHAR);
    }

    @Override
    public Object assemble(Serializable cached, Object owner) throws HibernateException {
        Key key = null;
        if (cached != null) {
            try {
                // Any decoding error is wrapped in a HibernateException, so a bad stored value
                // fails the load.
                key = KeyUtil.decodeKey(cached.toString());
            } catch (Exception e) {
                throw new HibernateException(e);
            }
        }
        return key;
    }

    @Override
    public Serializable disassemble(Object value) throws HibernateException {
        try {
            // Null maps to null; an IOException from encoding is wrapped with a message.
            return value != null ? KeyUtil.encodeKey((Key) value) : null;
        } catch (IOException e) {
            throw new HibernateException("Failed to encode key", e);
        }
    }

    @Override
    public Object deepCopy(Object value) throws HibernateException {
        // Keys are treated as immutable, so the same instance serves as the copy.
        return value;
    }

    @Override
    public boolean isMutable() {
        return false;
    }

}
