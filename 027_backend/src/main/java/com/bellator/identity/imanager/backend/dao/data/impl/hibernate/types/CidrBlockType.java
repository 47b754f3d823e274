/*
 * Maps one CidrBlock, with VARCHAR as SQL type, using the block's string value as its disassembled
 * form.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import com.bellator.common.net.CidrBlock;

import java.io.Serializable;
import java.sql.Types;

import org.hibernate.HibernateException;

public class CidrBlockType extends AbstractUserType {

    @Override
    public Object assemble(Serializable cached, Object owner) throws HibernateException {
        return cached != null ? new CidrBlock(cached.toString()) : null;
    }

    @Override
    public Serializable disassemble(Object value) throws HibernateException {
        // A value that is not a CidrBlock falls back to toString, so a plain string passes through
        // unchanged.
        return value != null ? value instanceof CidrBlock ? ((CidrBlock) value).getStrValue() : value.toString() : null;
    }


    public CidrBlockType() {
        super(CidrBlock.class, Types.VARCHAR);
    }

    @Override
    public Object deepCopy(Object value) throws HibernateException {
        // Builds a new CidrBlock from the string value, giving the independent copy a mutable type
        // needs.
        return value != null ? new CidrBlock(((CidrBlock)value).getStrValue()) : value;
    }

    @Override
    public boolean isMutable() {
        return true;
    }
}
