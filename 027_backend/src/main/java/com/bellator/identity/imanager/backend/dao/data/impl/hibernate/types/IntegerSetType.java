/*
 * Integer collection type that collects into a HashSet, so repeated numbers are stored once.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import java.util.Collection;
import java.util.HashSet;

public class IntegerSetType extends IntegerCollectionType {

    @Override
    protected Collection<Integer> createCollection() {
        return new HashSet<Integer>();
    }

}
