/*
 * Supplies AbstractNullNumberType with the Integer specifics: the int range as double bounds,
 * INTEGER as SQL type, and parsing through new Integer.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import java.sql.Types;

public class NullIntType extends AbstractNullNumberType<Integer> {

    @Override
    protected double getMinValue() {
        return Integer.MIN_VALUE;
    }

    @Override
    protected double getMaxValue() {
        return Integer.MAX_VALUE;
    }


    @Override
    public Class returnedClass() {
        return Integer.class;
    }

    @Override
    protected Number toNumber(String numberString) {
        // Non-numeric or out-of-range text raises NumberFormatException.
        return new Integer(numberString);
    }

    @Override
    public int getSqlType() {
        return Types.INTEGER;
    }

}
