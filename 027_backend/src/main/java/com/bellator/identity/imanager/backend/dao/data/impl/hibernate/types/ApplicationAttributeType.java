/*
 * Maps an ApplicationAttribute value onto four columns: a port minimum and maximum as integers,
 * and an ICMP type and code as small integers. Reading builds an IcmpTypeCode when both ICMP
 * columns are non-null, otherwise a PortRange when both port columns are non-null, and otherwise
 * returns null. Writing fills the two columns of whichever subtype is given and binds the other
 * two as SQL NULL. The type reports itself immutable, so copying, caching and merging all hand
 * back the same instance.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import com.bellator.common.util.ObjectUtil;
import com.bellator.identity.common.data.ApplicationAttribute;
import com.bellator.identity.common.data.IcmpTypeCode;
import com.bellator.identity.common.data.PortRange;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.usertype.UserType;

public class ApplicationAttributeType implements UserType {
    /**
     * Column order is shared by both directions: nullSafeGet reads names[0..3] and nullSafeSet
     * binds index to index+3 as port min, port max, ICMP type, ICMP code.
     */
    private static final int[] SQL_TYPES = {Types.INTEGER, Types.INTEGER, Types.SMALLINT, Types.SMALLINT};

    public ApplicationAttributeType() {
    }

    public Object assemble(Serializable cached, Object owner) throws HibernateException {
        return cached;
    }

    public Serializable disassemble(Object value) throws HibernateException {
        return (ApplicationAttribute) value;
    }

    public boolean equals(Object x, Object y) {
        return ObjectUtil.equals(x, y);
    }

    public int hashCode(Object obj) {
        return (obj != null ? obj.hashCode() : 0);
    }

    public Object deepCopy(Object value) {
        return value;
    }

    public boolean isMutable() {
        return false;
    }

    public Object nullSafeGet(ResultSet resultSet, String[] names, Object owner) throws HibernateException, SQLException {
        Number portMin = (Number) resultSet.getObject(names[0]);
        Number portMax = (Number) resultSet.getObject(names[1]);
        Number icmpType = (Number) resultSet.getObject(names[2]);
        Number icmpCode = (Number) resultSet.getObject(names[3]);
        Object attribute = null;
        // ICMP is checked first, so a row with all four columns filled reads as IcmpTypeCode; a
        // row with only half of a pair, e.g. port min 80 and port max NULL, yields null.
        if (icmpType != null && icmpCode != null) {
            attribute = new IcmpTypeCode();
            ((IcmpTypeCode) attribute).setCode(icmpCode.shortValue());
            ((IcmpTypeCode) attribute).setType(icmpType.shortValue());
        } else if (portMin != null && portMax != null) {
            // For example, port columns 1024 and 2048 with both ICMP columns NULL give a PortRange
            // with min 1024 and max 2048.
            attribute = new PortRange();
            ((PortRange) attribute).setMax(portMax.intValue());
            ((PortRange) attribute).setMin(portMin.intValue());
        }
        return attribute;
    }

    public void nullSafeSet(PreparedStatement statement, Object value, int index) throws HibernateException, SQLException {
        Integer portMin = null;
        Integer portMax = null;
        Short icmpType = null;
        Short icmpCode = null;
        if (value != null) {
            // Any other value, like null, leaves all four locals null, so every column is bound as
            // NULL.
            if (value instanceof PortRange) {
                portMin = ((PortRange) value).getMin();
                portMax = ((PortRange) value).getMax();
            } else if (value instanceof IcmpTypeCode) {
                icmpType = ((IcmpTypeCode) value).getType();
                icmpCode = ((IcmpTypeCode) value).getCode();
            }
        }
        // Each parameter gets its value or a NULL typed to match SQL_TYPES, so all four positions
        // are bound on every call.
        if (portMin != null) {
            statement.setInt(index, portMin);
        } else {
            statement.setNull(index, Types.INTEGER);
        }
        if (portMax != null) {
            statement.setInt(index + 1, portMax);
        } else {
            statement.setNull(index + 1, Types.INTEGER);
        }
        if (icmpType != null) {
            statement.setShort(index + 2, icmpType);
        } else {
            statement.setNull(index + 2, Types.SMALLINT);
        }
        if (icmpCode != null) {
            statement.setShort(index + 3, icmpCode);
        } else {
            statement.setNull(index + 3, Types.SMALLINT);
        }
    }

    public Object replace(Object original, Object target, Object owner) throws HibernateException {
        return original;
    }

    public Class returnedClass() {
        return ApplicationAttribute.class;
    }

    public int[] sqlTypes() {
        return SQL_TYPES;
    }
}
