package com.bellator.identity.common.data;

import com.bellator.common.annotations.Versioned;
import com.bellator.identity.common.data.jaxb.adapters.InterfaceAdapter;

import java.net.InetAddress;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Class representing the configuration of a device network interface.
 *
 */
@Versioned
@XmlJavaTypeAdapter(value = InterfaceAdapter.class)
public interface Interface extends SoftDeletableDataObject {

    /**
     * Constant representing full duplex status.
     */
    int STATUS_FULL_DUPLEX = 1;

    /**
     * Constant representing auto-negotiate status.
     */
    int STATUS_AUTONEGOTIATE = 2;

    /**
     * Constant representing management status.
     */
    int STATUS_MANAGEMENT = 4;

    /**
     * Returns the interface name.
     * @return the interface name, not null.
     */
    String getName();

    /**
     * Sets the interface name.
     * @param name the new interface name, not null.
     */
    void setName(String name);

    /**
     * Returns the hardware name.
     * @return the hardware name, not null.
     */
    @Deprecated
    String getHardwareName();

    /**
     * Sets the hardware name.
     * @param name the new hardware name, not null.
     */
    @Deprecated
    void setHardwareName(String name);

    /**
     * Returns the IP address assigned to this interface.
     * @return the assigned ip address, not null.
     */
    InetAddress getIpAddress();

    /**
     * Sets the IP address assigned to this interface.
     * @param ipAddress the new IP address, not null.
     */
    void setIpAddress(InetAddress ipAddress);

    /**
     * Returns the MAC address assigned to this interface as stored text. It is deprecated together
     * with the other per-field settings such as duplex, speed and gateway. The status constants
     * above are distinct bits, so flags add up. For example, full duplex plus management is 1 | 4
     * = 5.
     */
    @Deprecated
    String getMacAddress();

    /**
     * Sets the MAC address assigned to this interface.
     * @param macAddress MAC address assigned to this interface.
     */
    @Deprecated
    void setMacAddress(String macAddress);

    /**
     * Returns the netmask assigned to this interface.
     * @return netmask assigned to this interface.
     */
    @Deprecated
    String getNetmaskAddress();

    /**
     * Sets the netmask assigned to this interface.
     * @param address netmask assigned to this interface.
     */
    @Deprecated
    void setNetmaskAddress(String address);

    /**
     * Returns the broadcast address assigned to this interface.
     * @return broadcast address assigned to this interface.
     */
    @Deprecated
    String getBroadcastAddress();

    /**
     * Sets the broadcast address assigned to this interface.
     * @param broadcastAddress broadcast address assigned to this interface.
     */
    @Deprecated
    void setBroadcastAddress(String broadcastAddress);

    /**
     * Returns the default gateway address assigned to this interface.
     * @return default gateway address assigned to this interface.
     */
    @Deprecated
    String getGatewayAddress();

    /**
     * Sets the default gateway address assigned to this interface.
     * @param gatewayAddress address assigned to this interface.
     */
    @Deprecated
    void setGatewayAddress(String gatewayAddress);

    /**
     * Returns a flag indicating whether the interface is functioning in full duplex.
     * @return a flag indicating whether the interface is full duplex.
     */
    @Deprecated
    boolean isFullDuplex();

    /**
     * Sets a flag indicating whether the interface is functioning in full duplex.
     * @param fullDuplex a flag indicating whether the interface is full duplex.
     */
    @Deprecated
    void setFullDuplex(boolean fullDuplex);

    /**
     * Returns a flag indicating whether the interface is set to autonegotiate duplex settings.
     * @return a flag indicating whether the interface is set to autonegotiate duplex settings.
     */
    @Deprecated
    boolean isAutonegotiate();

    /**
     * Sets a flag indicating whether the interface is set to autonegotiate duplex settings.
     * @param autonegotiate a flag indicating whether the interface is set to autonegotiate duplex settings.
     */
    @Deprecated
    void setAutonegotiate(boolean autonegotiate);

    /**
     * Sets a flag indicating whether the interface is for management.
     * @param management a flag indicating whether the interface is for management.
     */
    @Deprecated
    void setManagement(boolean management);

    /**
     * Returns a flag indicating whether the interface is for management.
     * @return a flag indicating whether the interface is for management.
     */
    boolean isManagement();

    /**
     * Returns the speed of the interface in megabits per second.
     * @return the speed of the interface in megabits per second.
     */
    @Deprecated
    short getSpeed();

    /**
     * Sets the speed of the interface in megabits per second.
     * @param speed the speed of the interface in megabits per second.
     */
    @Deprecated
    void setSpeed(short speed);

    /**
     * Set the status of the interface
     * 1 = FullDuplex, 2 = AutoNegotiate, 4 = Mgmt
     * @param status status of the interface
     */
    void setStatus(int status);

    /**
     * get the status of the interface
     * 1 = FullDuplex
     * 2 = AutoNegotiate
     * 4 = Mgmt
     * @return status of the interface
     */
    int getStatus();

    /**
     * Get the node id for the node this interface belongs to
     * @return node id
     */
    int getNodeId();

    /**
     * Set the node id for the node this interface belongs to
     * @param node_id node id
     */
    void setNodeId(int node_id);

    /**
     * Get the dns name assigned to this interface
     * @return dns name assigned to this interface
     */
    String getDnsName();

    /**
     * Sets the dns name assigned to this interface. Unlike name and IP address, no non-null rule
     * is stated for it.
     */
    void setDnsName(String dnsName);

}
