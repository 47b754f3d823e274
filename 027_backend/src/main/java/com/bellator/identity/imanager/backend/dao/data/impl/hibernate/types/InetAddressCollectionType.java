/*
 * Collection type for InetAddress elements, held as literal address text.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class InetAddressCollectionType extends AbstractCollectionType<InetAddress> {

    @Override
    protected InetAddress toBaseObject(String strValue) {
        InetAddress address = null;
        try {
            address = InetAddress.getByName(strValue);
        } catch (UnknownHostException e) {
            // Text that cannot be resolved is logged and becomes a null element, so the rest of
            // the collection still loads.
            getLog().error("Failed to convert " + strValue + " to IP address", e);
        }
        return address;
    }

    @Override
    protected String fromBaseObject(InetAddress baseObject) {
        return baseObject.getHostAddress();
    }

}
