/*
 * Variant of the InetAddress collection type that collects into an ArrayList, keeping order and
 * duplicates.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;

public class InetAddressListType extends InetAddressCollectionType {

    @Override
    protected Collection<InetAddress> createCollection() {
        return new ArrayList<InetAddress>();
    }
}
