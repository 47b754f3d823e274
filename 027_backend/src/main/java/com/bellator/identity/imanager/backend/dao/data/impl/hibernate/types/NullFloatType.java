/*
 * Supplies AbstractNullNumberType with the Float specifics: the returned class, FLOAT as SQL type,
 * the bounds the base type receives as doubles, and parsing through new Float.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import java.sql.Types;

public class NullFloatType extends AbstractNullNumberType<Float> {

    @Override
    public Class returnedClass() {
        return Float.class;
    }

    @Override
    protected double getMinValue() {
        return Float.MIN_VALUE;
    }

    @Override
    protected double getMaxValue() {
        return Float.MAX_VALUE;
    }

    @Override
    protected Number toNumber(String numberString) {
        return new Float(numberString);
    }

    @Override
    public int getSqlType() {
        return Types.FLOAT;
    }

}
