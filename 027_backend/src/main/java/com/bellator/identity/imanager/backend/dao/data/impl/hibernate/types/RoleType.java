/*
 * Persists a Role as its integer id in an INTEGER column; only the id survives a round trip,
 * because assemble rebuilds a DefaultRole that carries just that id.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import com.bellator.identity.common.data.DefaultRole;
import com.bellator.identity.common.data.Role;

import java.io.Serializable;
import java.sql.Types;

import org.hibernate.HibernateException;

public class RoleType extends AbstractUserType
{
    public RoleType()
    {
        super(Role.class, Types.INTEGER);
    }
    
    /** @inheritDoc */
    public Object assemble(Serializable cached, Object owner)
            throws HibernateException
    {
        DefaultRole role = null;
        if(cached != null)
        {
            role = new DefaultRole();
            // Accepts an Integer or any value whose string form parses as an int, e.g. the string
            // "42" gives id 42; a non-numeric string throws NumberFormatException.
            role.setId(cached instanceof Integer ?
                    ((Integer)cached).intValue() :
                    Integer.parseInt(cached.toString()));
        }
        return role;
    }

    /** @inheritDoc */
    public Serializable disassemble(Object value) throws HibernateException
    {
        return value != null ? Integer.valueOf(((Role)value).getId()) : null;
    }

    /** @inheritDoc */
    public Object deepCopy(Object value) throws HibernateException
    {
        // Copies into a new DefaultRole because the type is mutable and Hibernate compares the
        // entity against this copy to find changes.
        return value != null ? new DefaultRole((Role)value) : value;
    }

    /** @inheritDoc */
    public boolean isMutable()
    {
        // As defined by UserType, this is ok
        return true;
    }
}
