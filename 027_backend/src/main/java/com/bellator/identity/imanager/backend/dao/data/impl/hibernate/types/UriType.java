/*
 * Stores a java.net.URI as its string form in a VARCHAR column and parses it back with URI.create.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import java.io.Serializable;
import java.net.URI;
import java.sql.Types;

import org.hibernate.HibernateException;

public class UriType extends AbstractUserType
{
    public UriType()
    {
        super(URI.class, Types.VARCHAR);
    }
    
    /** @inheritDoc */
    public Object assemble(Serializable cached, Object owner)
            throws HibernateException
    {
        // URI.create throws IllegalArgumentException, not HibernateException, for a malformed
        // string.
        return cached != null ? URI.create(cached.toString()) : null;
    }

    /** @inheritDoc */
    public Object deepCopy(Object value) throws HibernateException
    {
        // Reparses the string form to get a new, equal URI instead of returning the same instance.
        return value != null ? assemble(value.toString(), null) : null;
    }

    /** @inheritDoc */
    public Serializable disassemble(Object value) throws HibernateException
    {
        return value != null ? value.toString() : null;
    }

    /** @inheritDoc */
    public boolean isMutable()
    {
        return false;
    }
}
