/*
 * Reads and rewrites RHEL-style network-scripts files for a physical interface, then restarts that
 * interface. The address, netmask, broadcast and gateway getters each parse the interface's ifcfg
 * file afresh through the FilesystemDao into a key-to-value map. setInterfaceConfigurationImpl
 * streams the same file through a line rewriter in memory, writes the result back, then runs
 * ifdown followed by ifup through the inherited systemCommandDao. Both DAOs must be injected
 * before any of these methods run.
 */
package com.bellator.identity.common.backend.dao.impl.config.unix.linux.rhel;

import com.bellator.common.net.IPUtil;
import com.bellator.identity.common.backend.dao.FilesystemDao;
import com.bellator.identity.common.backend.dao.impl.config.ConfigurationException;
import com.bellator.identity.common.backend.dao.impl.config.unix.linux.AbstractLinuxInterfaceConfigurationStrategy;
import com.bellator.identity.common.data.Interface;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class RHELInterfaceConfigurationStrategy extends AbstractLinuxInterfaceConfigurationStrategy {

    /**
     * Placeholder replaced by the physical interface name in the path and command templates, e.g.
     * eth0 gives /etc/sysconfig/network-scripts/ifcfg-eth0.
     */
    private static final String IFACE_TOKEN = "%IFACE";
    private static final String SYSCONFIG_NETWORK_CONFIG_PATH_TEMPLATE = "/etc/sysconfig/network-scripts/ifcfg-" + IFACE_TOKEN;
    private static final Pattern SYSCONFIG_IFACE_KEY_VALUE_PATTERN = Pattern.compile("(\\w+)\\=(.*)");
    private static final String SYSCONFIG_IFACE_IPADDR_KEY = "IPADDR";
    private static final String SYSCONFIG_IFACE_NETMASK_KEY = "NETMASK";
    private static final String SYSCONFIG_IFACE_GATEWAY_KEY = "GATEWAY";
    private static final String IFDOWN_CMD_TEMPLATE = "/sbin/ifdown " + IFACE_TOKEN;
    private static final String IFUP_CMD_TEMPLATE = "/sbin/ifup " + IFACE_TOKEN;
    
    private FilesystemDao filesystemDao;

    /**
     * Treats any nonzero exit status as failure reported with the given message, and returns the
     * text collected in the second-position buffer.
     */
    private String executeCommand(String command, String errorMessage) throws ConfigurationException {
        StringBuffer strbf = new StringBuffer();
        int rv = systemCommandDao.executeCommand(command, strbf, null, true);
        if (rv != 0) {
            throw new ConfigurationException(errorMessage);
        }
        return strbf.toString();
    }

    @Override
    protected InetAddress getConfiguredPhysicalInterfaceAddress(String physicalIfaceName) throws ConfigurationException {
        return createInetAddress(readInterfaceConfiguration(physicalIfaceName).get(SYSCONFIG_IFACE_IPADDR_KEY).toString());
    }

    @Override
    protected InetAddress getConfiguredPhysicalInterfaceBroadcastAddress(String physicalIfaceName) throws ConfigurationException {
        // Computed from the configured address and netmask, which reads the file twice; an
        // UnknownHostException from the calculation is rethrown as ConfigurationException.
        try {
            return IPUtil.getBroadcastAddress(getConfiguredPhysicalInterfaceAddress(physicalIfaceName), getConfiguredPhysicalInterfaceNetmaskAddress(physicalIfaceName));
        } catch (UnknownHostException e) {
            throw new ConfigurationException("Invalid addresses", e);
        }
    }

    @Override
    protected InetAddress getConfiguredPhysicalInterfaceGatewayAddress(String physicalIfaceName) throws ConfigurationException {
        InetAddress gwAddress = null;
        // GATEWAY is optional: when the key is absent this returns null instead of failing.
        Object gatewayAddrObj = readInterfaceConfiguration(physicalIfaceName).get(SYSCONFIG_IFACE_GATEWAY_KEY);
        if (gatewayAddrObj != null) {
            gwAddress = createInetAddress(gatewayAddrObj.toString());
        }
        return gwAddress;
    }

    @Override
    protected InetAddress getConfiguredPhysicalInterfaceNetmaskAddress(String physicalIfaceName) throws ConfigurationException {
        return createInetAddress(readInterfaceConfiguration(physicalIfaceName).get(SYSCONFIG_IFACE_NETMASK_KEY).toString());
    }

    public FilesystemDao getFilesystemDao() {
        return filesystemDao;
    }

    private String getInterfaceConfigurationFilename(String ifaceName) {
        return SYSCONFIG_NETWORK_CONFIG_PATH_TEMPLATE.replaceAll(IFACE_TOKEN, ifaceName);
    }

    /**
     * Each search result is used as a String array holding the key at index 0 and the value at
     * index 1; pairs are put in file order, so a repeated key keeps its last value.
     */
    private Map readInterfaceConfiguration(String ifaceName) throws ConfigurationException {
        String path = getInterfaceConfigurationFilename(ifaceName);
        Map config = new HashMap();
        if (isDebugEnabled()) {
            debug("Reading " + path);
        }
        List strValues = filesystemDao.searchTextFile(path, SYSCONFIG_IFACE_KEY_VALUE_PATTERN);
        for (int i = 0; i < strValues.size(); i++) {
            config.put(((String[]) strValues.get(i))[0], ((String[]) strValues.get(i))[1]);
        }
        return config;
    }

    private void restartInterface(String physicalIfaceName) throws ConfigurationException {
        if (isDebugEnabled()) {
            debug("Restarting interface: " + physicalIfaceName);
        }
        // ifdown runs before ifup; if ifdown exits nonzero the exception ends the method, so ifup
        // is not attempted.
        executeCommand(IFDOWN_CMD_TEMPLATE.replaceAll(IFACE_TOKEN, physicalIfaceName), "Error stopping interface " + physicalIfaceName);
        executeCommand(IFUP_CMD_TEMPLATE.replaceAll(IFACE_TOKEN, physicalIfaceName), "Error starting interface " + physicalIfaceName);
    }

    public void setFilesystemDao(FilesystemDao filesystemDao) {
        this.filesystemDao = filesystemDao;
    }

    @Override
    protected void setInterfaceConfigurationImpl(Interface iface) throws ConfigurationException {
        String physicalIfaceName = getPhysicalInterfaceName(iface.getHardwareName());
        if (isDebugEnabled()) {
            debug("Updating interface " + physicalIfaceName + " with configuration " + physicalIfaceName);
        }
        try {
            String configFileName = getInterfaceConfigurationFilename(physicalIfaceName);
            // The whole rewritten file is built in memory, so the original is replaced only by the
            // single write below.
            BufferedReader in = new BufferedReader(new InputStreamReader(filesystemDao.read(configFileName)));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(baos));
            String line = null;
            boolean ipWritten = false;
            boolean netmaskWritten = false;
            boolean gwWritten = false;
            while ((line = in.readLine()) != null) {
                // Matching is by substring anywhere in the line and is checked in this order, so a
                // line containing both IPADDR and NETMASK becomes an IPADDR line; each matched
                // line is replaced whole.
                if (line.indexOf(SYSCONFIG_IFACE_IPADDR_KEY) >= 0) {
                    out.write(SYSCONFIG_IFACE_IPADDR_KEY + "=" + iface.getIpAddress());
                    ipWritten = true;
                } else if (line.indexOf(SYSCONFIG_IFACE_NETMASK_KEY) >= 0) {
                    out.write(SYSCONFIG_IFACE_NETMASK_KEY + "=" + iface.getNetmaskAddress());
                    netmaskWritten = true;
                } else if (line.indexOf(SYSCONFIG_IFACE_GATEWAY_KEY) >= 0) {
                    out.write(SYSCONFIG_IFACE_GATEWAY_KEY + "=" + iface.getGatewayAddress());
                    gwWritten = true;
                } else {
                    out.write(line);
                }
                out.newLine();
            }
            // Keys absent from the original file are appended at the end, but only when the
            // interface has a value for them.
            if (!ipWritten && iface.getIpAddress() != null) {
                out.write(SYSCONFIG_IFACE_IPADDR_KEY + "=" + iface.getIpAddress());
                out.newLine();
            }
            if (!netmaskWritten && iface.getNetmaskAddress() != null) {
                out.write(SYSCONFIG_IFACE_NETMASK_KEY + "=" + iface.getNetmaskAddress());
                out.newLine();
            }
            if (!gwWritten && iface.getGatewayAddress() != null) {
                out.write(SYSCONFIG_IFACE_GATEWAY_KEY + "=" + iface.getGatewayAddress());
                out.newLine();
            }
            // Flushing before toByteArray is needed, otherwise text still held in the writer's
            // buffer would be missing from the bytes written.
            out.flush();
            out.close();
            in.close();
            // The file is written before the restart so that ifup picks up the new settings; an
            // IOException while reading or writing skips the restart.
            filesystemDao.write(configFileName, new ByteArrayInputStream(baos.toByteArray()));
            restartInterface(physicalIfaceName);
        } catch (IOException e) {
            throw new ConfigurationException("Error writing new interface configuration", e);
        }
    }
}
