/*
 * Stores a java.net.URL as text in a VARCHAR column, writing toExternalForm and parsing it back
 * with the URL constructor.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Types;

import org.hibernate.HibernateException;

public class UrlType extends AbstractUserType
{
    public UrlType()
    {
        super(URL.class, Types.VARCHAR);
    }
    
    /** @inheritDoc */
    public Object assemble(Serializable cached, Object owner)
            throws HibernateException
    {
        try
        {
            return cached != null ? new URL(cached.toString()) : null;
        }
        catch(MalformedURLException mue)
        {
            // A malformed stored string surfaces as a HibernateException with the original cause
            // attached.
            throw new HibernateException("Invalid URL", mue);
        }
    }

    /** @inheritDoc */
    public Object deepCopy(Object value) throws HibernateException
    {
        // Copies by reparsing the string form; for URL, toString gives the same text as
        // toExternalForm, so the copy matches the stored value.
        return value != null ? assemble(value.toString(), null) : null;
    }

    /** @inheritDoc */
    public Serializable disassemble(Object value) throws HibernateException
    {
        return value != null ? ((URL)value).toExternalForm() : null;
    }

    /** @inheritDoc */
    public boolean isMutable()
    {
        return false;
    }
}
