/*
 * Collection type whose string elements are parsed as Integer; non-numeric text raises
 * NumberFormatException.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

public class IntegerCollectionType extends AbstractCollectionType<Integer> {

    @Override
    protected Integer toBaseObject(String strValue) {
        return strValue != null ? new Integer(strValue) : null;
    }


}
