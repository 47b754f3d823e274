package com.bellator.identity.common.backend.dao;

import org.springframework.dao.DataAccessException;

/**
 * Dao to handle SNMP trap operations on remote SNMP server(s).
 */
public interface SnmpTrapDao {
    /**
     * Trigger a trap that can take 1 or more variable bindings.
     * 
     * @param protocol PROTOCOL_TCP or PROTOCOL_UDP
     * @param targetHost The target host to send the trap
     * @param port The port to send the trap (usually 162)
     * @param timeout The timeout
     * @param community The community string (SNMP password)
     * @param oid The enterprise specific OID
     * @param variableOid The OIDs of the variables to bind to this trap
     * @param variableSyntax The syntaxes of the variables to bind to this trap
     * @param variableValue The values of the variables to bind to this trap
     */
    void sendTrap(int protocol, String targetHost, int port, int timeout, String community,
                  String oid, String[] variableOid, int[] variableSyntax,
                  Object[] variableValue) throws DataAccessException;
}
