package com.bellator.identity.common.data;

import javax.xml.bind.annotation.XmlType;

/**
 * Enumeration of principal types for an authentication event. For logon, this indicates user-initiated or
 * machine-initiated. For logoff, this can be used to match the type of user.
 */

@XmlType(name = "AuthenticationPrincipalType")
public enum AuthenticationPrincipalType {

    /**
     * The principal type of user.
     */
    USER,
    /**
     * The principal type of machine.
     */
    MACHINE
}
