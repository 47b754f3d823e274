package com.bellator.identity.imanager.backend.service.api;

import org.codehaus.xfire.aegis.type.java5.XmlElement;

/**
 * Named application: a protocol plus either a port range (TCP, UDP) or an ICMP type and code.
 */
public class Application {

    public enum ProtocolName {
        TCP,
        UDP,
        ICMP,
    }

    private String name;
    private ProtocolName protocol;
    private int portMin;
    private int portMax;
    private short icmpType;
    private short icmpCode;

    /**
     * Ports start at Integer.MIN_VALUE and the ICMP fields at Short.MIN_VALUE as not-set markers;
     * the converter reads a port range only when portMin is set, and the ICMP pair otherwise.
     */
    public Application() {
        portMin = Integer.MIN_VALUE;
        portMax = Integer.MIN_VALUE;
        icmpType = Short.MIN_VALUE;
        icmpCode = Short.MIN_VALUE;
    }

    @XmlElement(nillable=false, minOccurs="1")
    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public ProtocolName getProtocol() {
        return protocol;
    }

    public void setProtocol(final ProtocolName protocol) {
        this.protocol = protocol;
    }

    public int getPortMin() {
        return portMin;
    }

    public void setPortMin(final int portMin) {
        this.portMin = portMin;
    }

    public int getPortMax() {
        return portMax;
    }

    public void setPortMax(final int portMax) {
        this.portMax = portMax;
    }

    public short getIcmpType() {
        return icmpType;
    }

    public void setIcmpType(final short icmpType) {
        this.icmpType = icmpType;
    }

    public short getIcmpCode() {
        return icmpCode;
    }

    public void setIcmpCode(final short icmpCode) {
        this.icmpCode = icmpCode;
    }
}
