/*
 * Maps one InetAddress, passing Types.OTHER as SQL type to AbstractUserType and using the literal
 * address text as the disassembled form.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.TypeMismatchException;

public class InetAddressType extends AbstractUserType {

    public InetAddressType() {
        super(InetAddress.class, Types.OTHER);
    }

    @Override
    public Object assemble(Serializable cached, Object owner) throws HibernateException {
        InetAddress inetAddress = null;
        if (cached != null) {
            try {
                inetAddress = InetAddress.getByName(cached.toString());
            } catch (UnknownHostException e) {
                throw new TypeMismatchException(e);
            }
        }
        return inetAddress;
    }

    @Override
    public Serializable disassemble(Object value) throws HibernateException {
        // Values that are not InetAddress fall back to toString.
        return value != null ? value instanceof InetAddress ? ((InetAddress) value).getHostAddress() : value.toString() : null;
    }

    @Override
    public Object deepCopy(Object value) throws HibernateException {
        // The same instance serves as the copy, since the type declares itself immutable.
        return value;
    }

    @Override
    public boolean isMutable() {
        return false;
    }

}
