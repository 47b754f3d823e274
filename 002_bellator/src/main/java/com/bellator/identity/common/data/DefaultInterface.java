/*
 * Describes a network interface: name, hardware name, IP address, DNS name, MAC, broadcast,
 * gateway and netmask strings, link speed, the owning node id and a status bit field. The duplex,
 * autonegotiate and management flags are not separate fields but bits inside status, read by
 * checkStatus and changed by setStatusBit, so setStatus overwrites all three at once. Equality and
 * hashing combine the superclass state with name, IP address and DNS name, while setValues copies
 * name, IP address and node id from another Interface. Audit records pick a message key by whether
 * a name is present and supply the name and IP text as values.
 */
package com.bellator.identity.common.data;

import com.bellator.common.net.jaxb.adapters.InetAddressAdapter;
import com.bellator.common.util.ObjectUtil;
import com.bellator.common.util.StringUtil;

import java.net.InetAddress;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The implementation of the base Interface data object.
 */
@XmlType(name = "InterfaceType")
public class DefaultInterface extends AbstractSoftDeletableDataObject implements
                                                                     Interface
{
    /**
     * Audit message keys chosen by getAuditMessageKey depending on whether the interface has a
     * name.
     */
    private static final String INTERFACE_NAMED_AUDIT_KEY =
        "DefaultInterface.Named.Audit.Message";

    private static final String INTERFACE_UNAMED_AUDIT_KEY =
        "DefaultInterface.Unamed.Audit.Message";

    private String broadcastString;

    private String gatewayString;

    private String hwName;

    /**
     * The IP address is kept as an InetAddress and marshalled through InetAddressAdapter, while
     * broadcast, gateway and netmask stay plain strings.
     */
    private InetAddress ipAddress;

    private String macAddress;

    private String name;

    private String dnsName;

    private String netmaskString;

    private short speed;

    /**
     * setStatusBit changes just the bit it is given, so other bits set through setStatus survive
     * calls to the flag setters.
     */
    private int status;

    private int nodeId;

    public String getDnsName()
    {
        return dnsName;
    }

    public void setDnsName(String dnsName)
    {
        this.dnsName = dnsName;
    }

    /**
     * Creates a new DefaultInterface object.
     */
    public DefaultInterface()
    {
    }

    /**
     * Creates a new DefaultInterface object.
     *
     * @param i
     *                the interface to copy
     */
    public DefaultInterface(Interface i)
    {
        this.setValues(i);
    }

    /*
     * Status bits: 1 = full duplex, 2 = autonegotiate, 4 = management.
     */
    protected boolean checkStatus(int statusBit)
    {
        // Passes when every bit of statusBit is set: with status 6, checkStatus(2) is true and
        // checkStatus(1) is false, and a combined mask such as 3 would be false because bit 1 is
        // clear.
        return (this.status & statusBit) == statusBit;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
        {
            return true;
        }
        if(!(obj instanceof Interface))
        {
            return false;
        }
        Interface i = (Interface) obj;
        // Any Interface implementation can compare equal; speed, status, MAC and the address
        // strings are not compared, and hashCode uses the same name, IP address and DNS name.
        return super.equals(obj) && StringUtil.equals(getName(), i.getName())
            && ObjectUtil.equals(getIpAddress(), i.getIpAddress())
            && ObjectUtil.equals(getDnsName(), i.getDnsName());
    }

    public String getBroadcastAddress()
    {
        return this.broadcastString;
    }

    public String getGatewayAddress()
    {
        return this.gatewayString;
    }

    public String getHardwareName()
    {
        return this.hwName;
    }

    @XmlJavaTypeAdapter(InetAddressAdapter.class)
    public InetAddress getIpAddress()
    {
        return this.ipAddress;
    }

    /**
     * {@inheritDoc}
     */
    public String getMacAddress()
    {
        return macAddress;
    }

    public String getName()
    {
        return this.name;
    }

    public String getNetmaskAddress()
    {
        return this.netmaskString;
    }

    public short getSpeed()
    {
        return this.speed;
    }

    public int getStatus()
    {
        return this.status;
    }

    @Override
    public int hashCode()
    {
        return super.hashCode()
                ^ ((getName() != null) ? getName().hashCode() : 0)
                ^ ((getIpAddress() != null) ? getIpAddress().hashCode() : 0)
                ^ ((getDnsName() != null) ? getDnsName().hashCode() : 0);
    }

    public boolean isAutonegotiate()
    {
        return this.checkStatus(2);
    }

    public boolean isFullDuplex()
    {
        return this.checkStatus(1);
    }

    public boolean isManagement()
    {
        return this.checkStatus(4);
    }

    public void setAutonegotiate(boolean autonegotiate)
    {
        this.setStatusBit(2, autonegotiate);
    }

    public void setBroadcastAddress(String address)
    {
        this.broadcastString = address;
    }

    public void setFullDuplex(boolean fullDuplex)
    {
        this.setStatusBit(1, fullDuplex);
    }

    public void setGatewayAddress(String gatewayString)
    {
        this.gatewayString = gatewayString;
    }

    public void setHardwareName(String hwName)
    {
        this.hwName = hwName;
    }

    public void setIpAddress(InetAddress address)
    {
        this.ipAddress = address;
    }

    /**
     * {@inheritDoc}
     */
    public void setMacAddress(String macAddress)
    {
        this.macAddress = macAddress;
    }

    public void setManagement(boolean management)
    {
        this.setStatusBit(4, management);
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setNetmaskAddress(String address)
    {
        this.netmaskString = address;
    }

    public void setSpeed(short speed)
    {
        this.speed = speed;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    protected void setStatusBit(int bitValue, boolean doSet)
    {
        // Sets or clears one bit: with status 5, setting 2 gives 5 | 2 = 7, and clearing 1
        // afterwards gives 7 & ~1 = 6.
        this.status = (doSet) ? (this.status | bitValue)
                : ((this.status & ~(bitValue)));
    }

    @Override
    public void setValues(DataObject obj, boolean resetOwnedObjects)
    {
        // The superclass copies its own state first; the Interface-specific fields are copied only
        // when obj is an Interface, so another DataObject type leaves them untouched.
        super.setValues(obj, resetOwnedObjects);
        if(obj instanceof Interface)
        {
            this.setName(((Interface) obj).getName());
            this.setIpAddress(((Interface) obj).getIpAddress());
            this.setNodeId(((Interface) obj).getNodeId());
        }
    }

    /**
     * Used to determine which audit message key should be used when logging an
     * audit record.
     *
     * @return Either INTERFACE_NAMED_AUDIT_KEY if this interface has a name else
     *         INTERFACE_UNAMED_AUDIT_KEY.
     *
     */
    @Override
    protected String getAuditMessageKey()
    {
        String auditKey = DefaultInterface.INTERFACE_UNAMED_AUDIT_KEY;

        // A name that StringUtil.defined accepts selects the named key; otherwise the unnamed key
        // stays.
        if(StringUtil.defined(this.getName()))
        {
            auditKey = DefaultInterface.INTERFACE_NAMED_AUDIT_KEY;
        }

        return auditKey;
    }

    @Override
    protected Object[] getAuditMessageValues()
    {
        // Values are the name and the textual IP address; with no IP address the
        // Strings.EMPTY_MULTIVALUE_SEPARATOR_VALUE constant is used in its place.
        return new Object[]
        {
            this.getName(),
            ((this.getIpAddress() != null) ? this.getIpAddress()
                                                      .getHostAddress()
                                           : Strings.EMPTY_MULTIVALUE_SEPARATOR_VALUE)
        };
    }

    /*
     * (non-Javadoc)
     *
     * @see com.bellator.identity.common.data.Interface#getNodeId()
     */
    public int getNodeId()
    {
        return nodeId;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.bellator.identity.common.data.Interface#setNodeId(int)
     */
    public void setNodeId(int nodeId)
    {
        this.nodeId = nodeId;
    }
}
