/*
 * Builds an Interface data object for a logical interface name by asking subclass hooks for each
 * property. Each property has two abstract hooks, a configured one and a current one, and a
 * private helper picks between them by the current flag. The logical name is first resolved to a
 * physical name through the identity configuration strategy, and that physical name is what every
 * hook receives. Autonegotiation, duplex and speed are read only when the link-status flag is set.
 * Both the data object factory and the identity configuration strategy must be injected before
 * getConfiguration is used, and setConfiguration needs the identity strategy as well.
 */
package com.bellator.identity.common.backend.dao.impl.config;

import com.bellator.common.logging.LoggingObject;
import com.bellator.identity.common.data.DataObjectFactory;
import com.bellator.identity.common.data.Interface;

import java.net.InetAddress;

/**
 * Common implementation of InterfaceConfigurationStrategy functionality.
 */
public abstract class AbstractInterfaceConfigurationStrategy extends LoggingObject
                                                            implements InterfaceConfigurationStrategy {

    // Private variables
    private DataObjectFactory dataObjectFactory = null;
    /**
     * Off by default as a plain boolean field, so getConfiguration leaves autonegotiate, duplex
     * and speed at whatever createInterface set them to unless this is switched on.
     */
    private boolean getInterfaceLinkStatus;
    /**
     * Serves as the name lookup in getPhysicalInterfaceName and as the store written by
     * setConfiguration; if it is never set, both paths throw NullPointerException on first use.
     */
    private IdentityConfigurationStrategy identityConfigurationStrategy = null;

    // Public methods
    public boolean isGetInterfaceLinkStatus() {
        return getInterfaceLinkStatus;
    }

    public void setGetInterfaceLinkStatus(final boolean getInterfaceLinkStatus) {
        this.getInterfaceLinkStatus = getInterfaceLinkStatus;
    }

    /**
     * With current true every value comes from the getCurrent hooks, otherwise from the
     * getConfigured hooks; the choice is made per property, so one call never mixes the two
     * sources.
     */
    @Override
    public Interface getConfiguration(final String hwName, final boolean current) throws ConfigurationException {
        if (isDebugEnabled()) {
            debug("Getting interface configuration for interface: " + hwName);
        }

        Interface iface = null;

        // Create new interface object
        iface = getDataObjectFactory().createInterface();
        // The logical name is looked up as a configuration attribute and the returned string
        // becomes the physical name; the Interface keeps the logical name, and only the hooks see
        // the physical one.
        final String actualHwName = getPhysicalInterfaceName(hwName);
        iface.setHardwareName(hwName);
        final InetAddress ipAddress = getPhysicalInterfaceAddress(actualHwName, current);
        iface.setIpAddress(ipAddress);
        // Broadcast and netmask addresses are dereferenced with no null check, so their hooks must
        // return non-null or the call fails with NullPointerException; only the gateway is treated
        // as optional.
        iface.setBroadcastAddress(
                getPhysicalInterfaceBroadcastAddress(actualHwName, current).getHostAddress());

        // Get information that requires link results
        if (isGetInterfaceLinkStatus()) {
            // All three link values are fetched together under the flag; a hook failure here
            // aborts the whole call with ConfigurationException and no partly filled Interface is
            // returned.
            iface.setAutonegotiate(getPhysicalInterfaceAutonegotiateStatus(actualHwName, current));
            iface.setFullDuplex(getPhysicalInterfaceFullDuplexStatus(actualHwName, current));
            iface.setSpeed(getPhysicalInterfaceSpeed(actualHwName, current));
        }

        iface.setMacAddress(getPhysicalInterfaceMacAddress(actualHwName, current));
        // The management flag depends on the logical name alone and is an exact, case-sensitive
        // match on "MGMT_IF"; the resolved physical name plays no part.
        iface.setManagement(hwName.equals("MGMT_IF"));
        iface.setNetmaskAddress(
                getPhysicalInterfaceNetmaskAddress(actualHwName, current).getHostAddress());
        final InetAddress gwAddress = getPhysicalInterfaceGatewayAddress(actualHwName, current);
        // A null gateway leaves the Interface's gateway field untouched instead of storing an
        // empty string.
        if (gwAddress != null) {
            iface.setGatewayAddress(gwAddress.getHostAddress());
        }

        return iface;
    }

    public DataObjectFactory getDataObjectFactory() {
        return dataObjectFactory;
    }

    public IdentityConfigurationStrategy getIdentityConfigurationStrategy() {
        return identityConfigurationStrategy;
    }

    /**
     * Final, so subclasses cannot change it. Only an Interface whose hardware name is exactly
     * "MGMT_IF" has any effect: its IP address is written as text under the attribute "MGMT_IF",
     * and a null IP address there throws NullPointerException. Any other interface, or a null
     * hardware name, returns without doing anything.
     */
    @Override
    public final void setConfiguration(final Interface iface) throws ConfigurationException {
        if ((iface.getHardwareName() != null)
            && iface.getHardwareName().equals("MGMT_IF")) {
            identityConfigurationStrategy.setConfigurationValue("MGMT_IF",
                    iface.getIpAddress().getHostAddress());
        }
    }

    public void setDataObjectFactory(final DataObjectFactory dataObjectFactory) {
        this.dataObjectFactory = dataObjectFactory;
    }

    public void setIdentityConfigurationStrategy(final IdentityConfigurationStrategy identityConfigurationStrategy) {
        this.identityConfigurationStrategy = identityConfigurationStrategy;
    }

    // Protected methods
    protected abstract InetAddress getConfiguredPhysicalInterfaceAddress(String physicalIfaceName)
            throws ConfigurationException;

    protected abstract boolean getConfiguredPhysicalInterfaceAutonegotiateStatus(String physicalIfaceName)
            throws ConfigurationException;

    protected abstract InetAddress getConfiguredPhysicalInterfaceBroadcastAddress(String physicalIfaceName)
            throws ConfigurationException;

    protected abstract boolean getConfiguredPhysicalInterfaceFullDuplexStatus(String physicalIfaceName)
            throws ConfigurationException;

    protected abstract InetAddress getConfiguredPhysicalInterfaceGatewayAddress(String physicalIfaceName)
            throws ConfigurationException;

    protected abstract String getConfiguredPhysicalInterfaceMacAddress(String physicalIfaceName)
            throws ConfigurationException;

    protected abstract InetAddress getConfiguredPhysicalInterfaceNetmaskAddress(String physicalIfaceName)
            throws ConfigurationException;

    protected abstract short getConfiguredPhysicalInterfaceSpeed(String physicalIfaceName)
            throws ConfigurationException;

    /**
     * getConfiguration routes to these getCurrent hooks when its current argument is true and to
     * the matching getConfigured hooks above otherwise; each receives the physical name from
     * getPhysicalInterfaceName.
     */
    protected abstract InetAddress getCurrentPhysicalInterfaceAddress(String physicalIfaceName)
            throws ConfigurationException;

    protected abstract boolean getCurrentPhysicalInterfaceAutonegotiateStatus(String physicalIfaceName)
            throws ConfigurationException;

    protected abstract InetAddress getCurrentPhysicalInterfaceBroadcastAddress(String physicalIfaceName)
            throws ConfigurationException;

    protected abstract boolean getCurrentPhysicalInterfaceFullDuplexStatus(String physicalIfaceName)
            throws ConfigurationException;

    protected abstract InetAddress getCurrentPhysicalInterfaceGatewayAddress(String physicalIfaceName)
            throws ConfigurationException;

    protected abstract String getCurrentPhysicalInterfaceMacAddress(String physicalIfaceName)
            throws ConfigurationException;

    protected abstract InetAddress getCurrentPhysicalInterfaceNetmaskAddress(String physicalIfaceName)
            throws ConfigurationException;

    protected abstract short getCurrentPhysicalInterfaceSpeed(String physicalIfaceName)
            throws ConfigurationException;

    /**
     * Overridable hook; the default returns whatever the identity configuration holds for the
     * logical name, which may be null, and that value is passed unchanged to every property hook.
     */
    protected String getPhysicalInterfaceName(final String ifaceHwName)
            throws ConfigurationException {
        return identityConfigurationStrategy.getConfigurationValue(ifaceHwName);
    }

    protected abstract void setInterfaceConfigurationImpl(Interface iface)
            throws ConfigurationException;

    // Private methods
    private InetAddress getPhysicalInterfaceAddress(final String physicalIfaceName,
                                                    final boolean current)
            throws ConfigurationException {
        // Each private helper below is the same two-way dispatch on current, so adding a property
        // means adding a configured hook, a current hook and one such helper.
        return current
                ? getCurrentPhysicalInterfaceAddress(physicalIfaceName)
                : getConfiguredPhysicalInterfaceAddress(physicalIfaceName);
    }

    private boolean getPhysicalInterfaceAutonegotiateStatus(final String physicalIfName,
                                                            final boolean current)
            throws ConfigurationException {
        return current
                ? getCurrentPhysicalInterfaceAutonegotiateStatus(physicalIfName)
                : getConfiguredPhysicalInterfaceAutonegotiateStatus(physicalIfName);
    }

    private InetAddress getPhysicalInterfaceBroadcastAddress(final String physicalIfaceName,
                                                             final boolean current)
            throws ConfigurationException {
        return current
                ? getCurrentPhysicalInterfaceBroadcastAddress(physicalIfaceName)
                : getConfiguredPhysicalInterfaceBroadcastAddress(physicalIfaceName);
    }

    private boolean getPhysicalInterfaceFullDuplexStatus(final String physicalIfaceName,
                                                         final boolean current)
            throws ConfigurationException {
        return current
                ? getCurrentPhysicalInterfaceFullDuplexStatus(physicalIfaceName)
                : getConfiguredPhysicalInterfaceFullDuplexStatus(physicalIfaceName);
    }

    private InetAddress getPhysicalInterfaceGatewayAddress(final String physicalIfaceName,
                                                           final boolean current)
            throws ConfigurationException {
        return current
                ? getCurrentPhysicalInterfaceGatewayAddress(physicalIfaceName)
                : getConfiguredPhysicalInterfaceGatewayAddress(physicalIfaceName);
    }

    private String getPhysicalInterfaceMacAddress(final String physicalIfaceName,
                                                  final boolean current)
            throws ConfigurationException {
        return current
                ? getCurrentPhysicalInterfaceMacAddress(physicalIfaceName)
                : getConfiguredPhysicalInterfaceMacAddress(physicalIfaceName);
    }

    private InetAddress getPhysicalInterfaceNetmaskAddress(final String physicalIfaceName,
                                                           final boolean current)
            throws ConfigurationException {
        return current
                ? getCurrentPhysicalInterfaceNetmaskAddress(physicalIfaceName)
                : getConfiguredPhysicalInterfaceNetmaskAddress(physicalIfaceName);
    }

    private short getPhysicalInterfaceSpeed(final String physicalIfaceName,
                                            final boolean current)
            throws ConfigurationException {
        return current
                ? getCurrentPhysicalInterfaceSpeed(physicalIfaceName)
                : getConfiguredPhysicalInterfaceSpeed(physicalIfaceName);
    }

}
