package com.bellator.identity.common.data;

import javax.xml.bind.annotation.XmlType;

/**
 * Enumeration of authentication event types.
 */

@XmlType(name = "AuthenticationEventType")
public enum AuthenticationEventType {
    /**
     * The authentication event type of logon.
     */
    LOGON,
    /**
     * The authentication event type of logoff.
     */
    LOGOFF
}
