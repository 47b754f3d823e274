/*
 * Supplies AbstractNullNumberType with the Long specifics: the long range as double bounds, BIGINT
 * as SQL type, and parsing through new Long.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import java.sql.Types;

public class NullLongType extends AbstractNullNumberType<Long> {

    @Override
    public Class returnedClass() {
        return Long.class;
    }


    @Override
    protected double getMinValue() {
        return Long.MIN_VALUE;
    }

    @Override
    protected double getMaxValue() {
        // As a double, Long.MAX_VALUE rounds up to 2^63, which is 9223372036854775808.
        return Long.MAX_VALUE;
    }

    @Override
    protected Number toNumber(String numberString) {
        return new Long(numberString);
    }

    @Override
    public int getSqlType() {
        return Types.BIGINT;
    }

}
