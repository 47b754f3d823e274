package com.bellator.identity.common.backend.dao.impl.config.unix;

import com.bellator.common.net.IPUtil;
import com.bellator.identity.common.backend.dao.SystemCommandDao;
import com.bellator.identity.common.backend.dao.impl.config.AbstractInterfaceConfigurationStrategy;
import com.bellator.identity.common.backend.dao.impl.config.ConfigurationException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads one interface's settings by running ifconfig on it and matching configured regular
 * expressions against the output. Each expression must match the entire output and capture the
 * wanted value in group 1.
 */
public abstract class AbstractIfconfigInterfaceConfigurationStrategy
        extends AbstractInterfaceConfigurationStrategy {

    /** We want to only compile our regular expressions once. */
    private Pattern broadcastAddressPattern = null;
    private Pattern ipAddressPattern = null;
    private Pattern macAddressPattern = null;
    private Pattern netmaskAddressPattern = null;

    /**
     * Raw expression text, kept only for the getters. Matching always uses the compiled fields
     * above, which each setter rebuilds together with its string.
     */
    private String ifconfigBroadcastAddressPattern = null;
    private String ifconfigIpAddressPattern = null;
    private String ifconfigLocation = null;
    private String ifconfigMacAddressPattern = null;
    private String ifconfigNetmaskAddressPattern = null;

    protected SystemCommandDao systemCommandDao = null;

    /**
     * When false the netmask text is parsed as a dotted address, like the other values.
     */
    private boolean netmaskAddressExpressedAsHex = false;

    /**
     * Helper method for creating an InetAddress from a String quickly.
     * Since the InetAddress API does not allow for such a simple creation this
     * save us from typing try/catch blocks every time.
     *
     * @param inetAddressString  the <code>String</code> value of the address to convert
     * @return the InetAddress with the <code>String</code> value
     * @throws ConfigurationException if the string could not be used to create an InetAddress
     */
    protected InetAddress createInetAddress(final String inetAddressString)
            throws ConfigurationException {
        InetAddress inetAddress = null;

        try {
            // A literal address is parsed without a lookup, while a host name may be resolved
            // through DNS. A null or empty string gives the loopback address instead of an
            // exception, so a pattern that does not match yields loopback here.
            inetAddress = InetAddress.getByName(inetAddressString);
        } catch (UnknownHostException e) {
            throw new ConfigurationException("Invalid IP address: " + inetAddressString);
        }

        return inetAddress;
    }

    /**
     * Creates a pattern for matching against the output from ifconfig.
     *
     * @param pattern  the value of the pattern
     * @return the newly created Pattern
     */
    private Pattern createPattern(final String pattern) {
        // DOTALL lets . cross line breaks and MULTILINE lets ^ and $ match at each line. Because
        // matches() must consume the whole multi-line output, expressions generally need a leading
        // and trailing .* around the captured value.
        return Pattern.compile(pattern,
                Pattern.DOTALL | Pattern.MULTILINE);
    }

    /** {@inheritDoc} */
    @Override
    protected InetAddress getCurrentPhysicalInterfaceAddress(final String physicalIfaceName)
            throws ConfigurationException {
        return createInetAddress(getIfconfigValue(physicalIfaceName, ipAddressPattern));
    }

    /** {@inheritDoc} */
    @Override
    protected InetAddress getCurrentPhysicalInterfaceBroadcastAddress(final String physicalIfaceName)
            throws ConfigurationException {
        return createInetAddress(getIfconfigValue(physicalIfaceName, broadcastAddressPattern));
    }

    /** {@inheritDoc} */
    @Override
    protected String getCurrentPhysicalInterfaceMacAddress(final String physicalIfaceName)
            throws ConfigurationException {
        return getIfconfigValue(physicalIfaceName, macAddressPattern);
    }

    /** {@inheritDoc} */
    @Override
    protected InetAddress getCurrentPhysicalInterfaceNetmaskAddress(final String physicalIfaceName)
            throws ConfigurationException {
        final String netmaskValue = getIfconfigValue(physicalIfaceName, netmaskAddressPattern);

        if (netmaskAddressExpressedAsHex) {
            try {
                // Long.decode reads hex only with a 0x prefix, so one is added when absent. For
                // example, "ffffff00" becomes "0xffffff00" and decodes to 4294967040, which needs
                // a long because it exceeds the int range. A NumberFormatException from
                // Long.decode is unchecked and is not converted here.
                return IPUtil.toInetAddress(Long.decode((
                        netmaskValue.indexOf("0x") >= 0 ? netmaskValue : "0x" + netmaskValue)));
            } catch (final UnknownHostException e) {
                throw new ConfigurationException("Invalid netmask value: " + netmaskValue, e);
            }

        } else {
            return createInetAddress(netmaskValue);
        }
    }

    /**
     * Gets the regular expression used to extract the broadcast address from the result.
     *
     * @return the broadcast address regular expression
     */
    public String getIfconfigBroadcastAddressPattern() {
        return this.ifconfigBroadcastAddressPattern;
    }

    /**
     * Gets the regular expression used to extract the ip address from the result.
     *
     * @return the ip address regular expression
     */
    public String getIfconfigIpAddressPattern() {
        return this.ifconfigIpAddressPattern;
    }

    /**
     * Gets the location of the ifconfig command used by this strategy.
     *
     * @return the location of ifconfig.
     */
    public String getIfconfigLocation() {
        return this.ifconfigLocation;
    }

    /**
     * Gets the regular expression used to extract the MAC address from the result.
     *
     * @return the recognized pattern
     */
    public String getIfconfigMacAddressPattern() {
        return this.ifconfigMacAddressPattern;
    }

    /**
     * Gets the regular expression used to extract the netmask address from the result.
     *
     * @return the netmask address regular expression
     */
    public String getIfconfigNetmaskAddressPattern() {
        return this.ifconfigNetmaskAddressPattern;
    }

    /**
     * Executes the ifconfig command for the given device returning the results that
     * should then be parsed for finding the actual values for the device.
     *
     * @param physicalIfaceName  the name of the device to be examined
     * @return the ifconfig result
     * @throws ConfigurationException thrown if the command execution failed resulting in a non-zero
     *         exit condition from the ifconfig command
     */
    private String getIfconfigOutput(final String physicalIfaceName)
            throws ConfigurationException {
        final StringBuffer output = new StringBuffer();
        final StringBuffer error = new StringBuffer();

        // The command line is the configured location, a space and the interface name, e.g.
        // "/sbin/ifconfig eth0".
        final int rv = systemCommandDao.executeCommand(
                ifconfigLocation + " " + physicalIfaceName, output, error, true);

        if (rv != 0) {
            throw new ConfigurationException("Error executing ifconfig for interface "
                    + physicalIfaceName);
        }

        // Both streams are searched, with stderr appended after stdout.
        return output.toString() + error.toString();
    }

    /**
     * Executes a query against the output of ifconfig using the specified pattern.
     *
     * @param physicalIfaceName  the device to be parsed
     * @param pattern the regular expression used to retrieve the value from the output
     * @return the string corresponding to the value requested in the patterns
     * @throws ConfigurationException thrown in response to problems executing ifconfig
     */
    private String getIfconfigValue(final String physicalIfaceName, final Pattern pattern)
            throws ConfigurationException {
        // Every value lookup runs ifconfig again, so reading address, broadcast, netmask and MAC
        // runs it four times.
        final String ifconfigOutput = getIfconfigOutput(physicalIfaceName);
        final Matcher m = pattern.matcher(ifconfigOutput);

        // matches() rather than find(), so the expression must cover the entire output, not just
        // the line holding the value.
        if (m.matches()) {
            // The expression must define at least one capturing group, otherwise group(1) throws
            // IndexOutOfBoundsException.
            return m.group(1);
        }
        return null;
    }

    /**
     * Gets the command used to actually execute a system command such as the call to ifconfig.
     *
     * @return the command dao.
     */
    public SystemCommandDao getSystemCommandDao() {
        return this.systemCommandDao;
    }

    /**
     * Checks to see if the netmask in the ifconfig output is expressed as a hex number
     * rather than as a dot separated IP address.
     *
     * @return true if the netmask is expressed as a hex number
     */
    public boolean isNetmaskAddressExpressedAsHex() {
        return this.netmaskAddressExpressedAsHex;
    }

    /**
     * Sets the pattern used for matching the broadcast address in the ifconfig output.
     *
     * @param ifconfigBroadcastAddressPattern  the regular expression.
     */
    public void setIfconfigBroadcastAddressPattern(final String ifconfigBroadcastAddressPattern) {
        this.ifconfigBroadcastAddressPattern = ifconfigBroadcastAddressPattern;
        // Compiling here makes an invalid expression fail with PatternSyntaxException during
        // configuration rather than on the first lookup.
        this.broadcastAddressPattern = createPattern(ifconfigBroadcastAddressPattern);
    }

    /**
     * Sets the pattern used for matching the IP address in the ifconfig output.
     *
     * @param ifconfigIpAddressPattern  the regular expression.
     */
    public void setIfconfigIpAddressPattern(final String ifconfigIpAddressPattern) {
        this.ifconfigIpAddressPattern = ifconfigIpAddressPattern;
        this.ipAddressPattern = createPattern(ifconfigIpAddressPattern);
    }

    /**
     * Sets the location of the ifconfig command used by this strategy.
     *
     * @param ifconfigLocation  the location of ifconfig.
     */
    public void setIfconfigLocation(final String ifconfigLocation) {
        this.ifconfigLocation = ifconfigLocation;
    }

    /**
     * Sets the pattern used for matching the MAC address in the ifconfig output.
     *
     * @param ifconfigMacAddressPattern  the regular expression.
     */
    public void setIfconfigMacAddressPattern(final String ifconfigMacAddressPattern) {
        this.ifconfigMacAddressPattern = ifconfigMacAddressPattern;
        this.macAddressPattern = createPattern(ifconfigMacAddressPattern);
    }

    /**
     * Sets the pattern used for matching the netmask address in the ifconfig output.
     *
     * @param ifconfigNetmaskAddressPattern  the regular expression.
     */
    public void setIfconfigNetmaskAddressPattern(final String ifconfigNetmaskAddressPattern) {
        this.ifconfigNetmaskAddressPattern = ifconfigNetmaskAddressPattern;
        this.netmaskAddressPattern = createPattern(ifconfigNetmaskAddressPattern);
    }

    /**
     * Sets whether the netmask in the ifconfig output is expressed as a hex number
     * or as a normal IP address.
     *
     * @param netmaskAddressExpressedAsHex  If "true" then the netmask is parsed as a hex number.
     */
    public void setNetmaskAddressExpressedAsHex(final boolean netmaskAddressExpressedAsHex) {
        this.netmaskAddressExpressedAsHex = netmaskAddressExpressedAsHex;
    }

    /**
     * Set the <code>SystemCommandDao</code> used to execute commands on the system, such as
     * running the ifconfig command.
     *
     * @param systemCommandDao  for performing ifconfig operations
     */
    public void setSystemCommandDao(final SystemCommandDao systemCommandDao) {
        this.systemCommandDao = systemCommandDao;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isDhcpActive() throws ConfigurationException {
        if (isDebugEnabled()) {
            debug("Checking for dhclient in the process list");
        }
        // pidof exits 0 only when at least one dhclient process exists; it does not tell which
        // interface that process serves. No output is needed, so no buffers are passed.
        return (getSystemCommandDao().executeCommand("/sbin/pidof dhclient",
                null, null, true) == 0);
    }
}
