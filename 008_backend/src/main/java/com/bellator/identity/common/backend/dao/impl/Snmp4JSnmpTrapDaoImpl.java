/*
 * Sends one SNMP trap over TCP or UDP with SNMP4J, built from parallel arrays of OIDs, type codes
 * and values. sendTrap checks the protocol and version codes, builds a community target, and
 * creates a PDU. The PDU starts with a sysUpTime binding of zero ticks and a snmpTrapOID binding
 * holding the base OID, then gets one binding per caller entry through the createVariableBinding
 * overloads. Each call opens its own transport mapping and closes it in a finally block, so
 * nothing is kept between calls. I/O failures become DataAccessResourceFailureException, and bad
 * codes become InvalidDataAccessResourceUsageException.
 */
package com.bellator.identity.common.backend.dao.impl;

import com.bellator.common.logging.LoggingObject;
import com.bellator.identity.common.backend.dao.SnmpTrapDao;

import java.io.IOException;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultTcpTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.InvalidDataAccessResourceUsageException;

public class Snmp4JSnmpTrapDaoImpl extends LoggingObject implements SnmpTrapDao {

    /**
     * Builds the "destination/port" text form that TcpAddress and UdpAddress parse; for example
     * destination "nms" and port 162 give "nms/162". Code 1 selects TCP and any other value
     * selects UDP, so the caller must validate the code first.
     */
    private Address createTargetAddress(int protocol, String destination,
                                        int port) {
        if (isDebugEnabled()) {
            debug("Creating address for protocol " + protocol + ", destination "
                    + destination + ", port " + port);
        }
        Address address;
        final String addressAndPort = destination + "/" + port;
        if (protocol == 1) {
            address = new TcpAddress(addressAndPort);
        } else { // UDP
            address = new UdpAddress(addressAndPort);
        }
        if (isDebugEnabled()) {
            debug("Created address: " + address);
        }
        return (address);
    }

    /**
     * Parses the dotted OID string and hands off to the OID overload.
     */
    private VariableBinding createVariableBinding(String oid, Variable variable) {
        return (createVariableBinding(new OID(oid), variable));
    }

    /**
     * A null variable yields a binding that carries only the OID and no explicit value.
     */
    private VariableBinding createVariableBinding(OID oid, Variable variable) {
        return (variable != null ?
                new VariableBinding(oid, variable) : new VariableBinding(oid));
    }

    private VariableBinding createVariableBinding(String oid, int variableType,
                                                  Object variableValue)
            throws DataAccessException {
        return (createVariableBinding(new OID(oid), variableType,
                variableValue));
    }

    /**
     * Type code 0 parses the value's toString as an int into Integer32, so 0 with "42" gives
     * Integer32(42); code 1 wraps the text in an OctetString. Any other code throws
     * InvalidDataAccessResourceUsageException. Non-numeric text for code 0 throws
     * NumberFormatException, and a null value throws NullPointerException; neither is wrapped.
     */
    private VariableBinding createVariableBinding(OID oid, int variableType,
                                                  Object variableValue)
            throws DataAccessException {
        Variable variable = null;
        if (isDebugEnabled()) {
            debug("Creating variable binding.  OID = " + oid + ", type = " +
                    variableType + ", value = " + variableValue);
        }
        switch (variableType) {
            case 0:
                variable = new Integer32(Integer.parseInt(variableValue
                        .toString()));
                break;
            case 1:
                variable = new OctetString(variableValue.toString());
                break;
            default:
                final String msg = "Unsupported/Invalid SNMP variable type: "
                        + variableType;
                throw (new InvalidDataAccessResourceUsageException(msg,
                        new IllegalArgumentException(msg)));
        }
        return (createVariableBinding(oid, variable));
    }

    // 1 = TCP, 0 = UDP
    private boolean isValidProtocol(int protocol) {
        // Only 1 and 0 pass. The rest of the class treats 1 as TCP and every other value as UDP,
        // so this check is what rejects other codes.
        return (1 == protocol ||
                0 == protocol);
    }

    /**
     * sendTrap maps 1 to SNMPv1 and 2 to SNMPv2c; every other value, including 3, is rejected.
     */
    private boolean isValidVersion(int snmpTrapVersion) {
        return (snmpTrapVersion == 1 ||
                snmpTrapVersion == 2);
    }

    /**
     * oids, types and values are read at the same index, so types and values must be at least as
     * long as oids or an ArrayIndexOutOfBoundsException escapes. The community string is masked in
     * the debug log.
     */
    @Override
    public void sendTrap(int protocol, String destination, int port,
                         int snmpTrapVersion, String baseOid,
                         String communityString, String[] oids, int[] types,
                         Object[] values) throws DataAccessException {
        if (isDebugEnabled()) {
            debug("Sending trap.  Protocol = " + protocol + ", destination = "
                    + destination + ", port = " + port + ", version = " +
                    snmpTrapVersion + ", baseOid = " + baseOid
                    + ", community string = ********"
                    + ", arg count = " + oids.length);
        }
        // Both checks run before any SNMP object or socket is created, so a bad code never opens a
        // transport.
        if (!isValidProtocol(protocol)) {
            final String msg = "Unsupported/Invalid SNMP protocol version: "
                    + protocol;
            throw (new InvalidDataAccessResourceUsageException(msg,
                    new IllegalArgumentException(msg)));
        }
        if (!isValidVersion(snmpTrapVersion)) {
            final String msg = "Unsupported/Invalid SNMP trap version: "
                    + snmpTrapVersion;
            throw (new InvalidDataAccessResourceUsageException(msg,
                    new IllegalArgumentException(msg)));
        }
        final Target target = new CommunityTarget(createTargetAddress(protocol,
                destination, port), new OctetString(communityString));
        target.setVersion(
                (snmpTrapVersion == 1 ?
                        SnmpConstants.version1 : SnmpConstants.version2c));
        // Only TCP gets a timeout, 10 × 1000 = 10000 ms; UDP targets keep SNMP4J's default.
        if (protocol == 1) {
            final int TIMEOUT_SECS = 10;
            target.setTimeout(TIMEOUT_SECS * 1000L);
        }
        // Version 1 gets a V1TRAP PDU and version 2 gets a TRAP PDU, matching the target version
        // set above.
        final PDU pdu = DefaultPDUFactory.createPDU(target,
                (snmpTrapVersion == 1) ?
                        PDU.V1TRAP : PDU.TRAP);
        // sysUpTime comes before snmpTrapOID, and both come before the caller's bindings; the
        // uptime sent is always zero.
        pdu.add(createVariableBinding(SnmpConstants.sysUpTime,
                new TimeTicks(0L)));
        pdu.add(createVariableBinding(SnmpConstants.snmpTrapOID, new OID(
                baseOid)));
        for (int i = 0; i < oids.length; i++) {
            pdu.add(createVariableBinding(oids[i], types[i], values[i]));
        }
        // transportMapping stays null until construction succeeds, which the null check in the
        // finally block relies on.
        TransportMapping transportMapping = null;
        try {
            try {
                if (protocol == 1) {
                    transportMapping = new DefaultTcpTransportMapping();
                } else {
                    // UDP
                    transportMapping = new DefaultUdpTransportMapping();
                }
            } catch (IOException ioe) {
                error("Error", ioe);
                throw (new DataAccessResourceFailureException(
                        "Failed to construct transport mapping", ioe));
            }
            // Send failures are logged and then rethrown as DataAccessResourceFailureException.
            final Snmp snmp = new Snmp(transportMapping);
            try {
                snmp.send(pdu, target);
            } catch (IOException ioe) {
                error("Error", ioe);
                throw (new DataAccessResourceFailureException(
                        "Failed to send trap", ioe));
            }
        } finally {
            // A close failure is only logged as a warning, so it never hides the outcome of the
            // send.
            if (transportMapping != null) {
                try {
                    transportMapping.close();
                } catch (IOException ioe) {
                    warn("Failed to close transport mapping", ioe);
                }
            }
        }
    }
}
