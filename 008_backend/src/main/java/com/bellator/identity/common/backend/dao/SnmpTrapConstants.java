package com.bellator.identity.common.backend.dao;

/**
 * Constants used with the SnmpTrapDao
 */
public final class SnmpTrapConstants {
    // Protocols
    public static final int PROTOCOL_UDP = 0;
    /**
     * Values for the protocol argument of SnmpTrapDao.sendTrap.
     */
    public static final int PROTOCOL_TCP = 1;

    // Variable types
    public static final int VARIABLE_TYPE_INT    = 0;
    /**
     * Values for the entries of the variableSyntax array in sendTrap.
     */
    public static final int VARIABLE_TYPE_STRING = 1;
}
