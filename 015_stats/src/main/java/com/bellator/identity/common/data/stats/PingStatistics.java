/*
 * Ping statistics in milliseconds, holding the input text, an InetAddress, sent and lost packet
 * counts, and the kind of address pinged. The four getters for input, address and packet counts
 * carry the AffectsEquals and AffectsHashCode annotations; getType carries neither.
 */
package com.bellator.identity.common.data.stats;

import com.bellator.common.annotations.AffectsEquals;
import com.bellator.common.annotations.AffectsHashCode;

import java.net.InetAddress;

public class PingStatistics extends AbstractTotalAveragePeakStatistics {

    private static final long serialVersionUID = -6420405912962284534L;

    /**
     * inputValue and address are stored separately, so nothing keeps them consistent with each
     * other.
     */
    private String inputValue;
    private InetAddress address;
    /**
     * Short counts hold at most 32767 and are null until set.
     */
    private Short packetsSent;
    private Short packetsLost;

    public enum AddressType {
        REMOTE, // Default value
        DNS,
        GATEWAY
    }

    /**
     * New instances start as REMOTE; setType(null) would clear it.
     */
    private AddressType type = AddressType.REMOTE;

    public PingStatistics() {
        super(StatisticUnit.MILLISECONDS);
    }

    @AffectsEquals
    @AffectsHashCode
    public String getInputValue() {
        return inputValue;
    }

    public void setInputValue(String inputValue) {
        this.inputValue = inputValue;
    }

    @AffectsEquals
    @AffectsHashCode
    public InetAddress getAddress() {
        return address;
    }

    public void setAddress(InetAddress address) {
        this.address = address;
    }

    @AffectsEquals
    @AffectsHashCode
    public Short getPacketsSent() {
        return packetsSent;
    }

    public void setPacketsSent(Short packetsSent) {
        this.packetsSent = packetsSent;
    }

    @AffectsEquals
    @AffectsHashCode
    public Short getPacketsLost() {
        return packetsLost;
    }

    public void setPacketsLost(Short packetsLost) {
        this.packetsLost = packetsLost;
    }

    public AddressType getType() {
        return this.type;
    }

    public void setType(AddressType type) {
        this.type = type;
    }
}
