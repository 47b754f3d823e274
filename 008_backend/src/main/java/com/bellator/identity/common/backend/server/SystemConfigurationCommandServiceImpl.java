/*
 * Exposes system configuration operations as a SOAP web service by delegating calls to an injected
 * SystemConfigurationDao. Most delegating methods catch DataAccessException and rethrow it as
 * ServiceException with code 1002. getManagerAddress and setManagerAddress call the DAO without
 * that wrapping. DNS and NTP server lists are converted between the service's String form and the
 * DAO's InetAddress form in both directions. The DAO must be set through setSystemConfigurationDao
 * before any delegating method is called.
 */
package com.bellator.identity.common.backend.server;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.backend.dao.SystemConfigurationDao;
import com.bellator.identity.common.backend.service.SystemConfigurationCommandService;
import com.bellator.identity.common.data.BridgeConfiguration;
import com.bellator.identity.common.data.DefaultApplianceConfiguration;
import com.bellator.identity.common.data.DefaultApplianceInformation;
import com.bellator.identity.common.data.DefaultAppliancePasswords;
import com.bellator.identity.common.data.DefaultInterface;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import org.springframework.dao.DataAccessException;

/**
 * Server implementation for SystemConfigurationCommandService interface.
 */
@WebService(portName = "SystemConfigurationCommandService", serviceName = "SystemConfigurationCommandService", endpointInterface = "com.bellator.identity.common.backend.service.SystemConfigurationCommandService")
@SOAPBinding(style= SOAPBinding.Style.DOCUMENT,use= SOAPBinding.Use.LITERAL,parameterStyle= SOAPBinding.ParameterStyle.BARE)
public class SystemConfigurationCommandServiceImpl
        extends LoggingObject
        implements SystemConfigurationCommandService {

    /**
     * Every delegating method reads this field directly except isManagerAddressValid, which goes
     * through the getter. Overriding getSystemConfigurationDao therefore affects only that one
     * call.
     */
    private SystemConfigurationDao systemConfigurationDao;


    public void setAppliancePasswords(DefaultAppliancePasswords appliancePasswords) throws ServiceException {
    }

    public DefaultApplianceConfiguration getConfiguration() throws ServiceException {
        return null;
    }

    public void setConfiguration(DefaultApplianceConfiguration applianceConfiguration) throws ServiceException {
    }

    public DefaultApplianceConfiguration getRunningConfiguration() throws ServiceException {
        return null;
    }

    public DefaultApplianceInformation getInformation() throws ServiceException {
        return null;
    }

    /**
     * Returns whatever the DAO decides about the address. A DataAccessException becomes
     * ServiceException 1002, the same code ServiceThrowsAdvice assigns to that exception type.
     */
    public boolean isManagerAddressValid(String address) throws ServiceException {
        try {
            return getSystemConfigurationDao().isManagerAddressValid(address);
        } catch (DataAccessException dae) {
            throw new ServiceException(1002, dae);
        }
    }

    /**
     * The name is passed through without checks here; the DAO decides what it accepts, and its
     * failures surface as ServiceException 1002.
     */
    public void disableService(String serviceName) throws ServiceException {
        try {
            systemConfigurationDao.disableService(serviceName);
        } catch (DataAccessException dae) {
            throw new ServiceException(1002, dae);
        }
    }

    public void enableService(String serviceName) throws ServiceException {
        try {
            systemConfigurationDao.enableService(serviceName);
        } catch (DataAccessException dae) {
            throw new ServiceException(1002, dae);
        }
    }

    public BridgeConfiguration getBridgeConfiguration() throws ServiceException {
        try {
            return systemConfigurationDao.getBridgeConfiguration();
        } catch (DataAccessException dae) {
            throw new ServiceException(1002, dae);
        }
    }

    public List<String> getDnsServers() throws ServiceException {
        ArrayList<String> addresses = null;
        try {
            List<InetAddress> servers = systemConfigurationDao.getDnsServers();
            addresses = new ArrayList<String>(servers.size());
            Iterator<InetAddress> i = servers.iterator();
            while (i.hasNext()) {
                InetAddress temp = i.next();
                addresses.add(temp.getHostAddress());
            }
            return addresses;
        } catch (DataAccessException dae) {
            throw new ServiceException(1002, dae);
        }
    }

    public boolean isDhcpActive() throws ServiceException {
        try {
            if (isDebugEnabled()) {
                debug("Calling isDhcpActive in systemConfigDao");
            }

            return systemConfigurationDao.isDhcpActive();
        } catch (DataAccessException dae) {
            throw new ServiceException(1002, dae);
        }
    }

    /**
     * hwName and current go to the DAO unchanged. The cast assumes the DAO returns a
     * DefaultInterface, and a ClassCastException would escape without conversion to
     * ServiceException.
     */
    public DefaultInterface getInterfaceConfiguration(String hwName, boolean current) throws ServiceException {
        try {
            return (DefaultInterface) systemConfigurationDao.getInterfaceConfiguration(hwName, current);
        } catch (DataAccessException dae) {
            throw new ServiceException(1002, dae);
        }
    }

    /**
     * Unlike its neighbours, this calls the DAO outside a try block, so a DataAccessException
     * reaches the caller unwrapped instead of as ServiceException 1002.
     */
    public String getManagerAddress() throws ServiceException {
        return systemConfigurationDao.getManagerAddress();
    }

    /**
     * Same conversion as getDnsServers, applied to the DAO's NTP server list.
     */
    public List<String> getNtpServers() throws ServiceException {
        ArrayList<String> addresses = null;
        try {
            List<InetAddress> servers = systemConfigurationDao.getNtpServers();
            addresses = new ArrayList<String>(servers.size());
            Iterator<InetAddress> i = servers.iterator();
            while (i.hasNext()) {
                InetAddress temp = i.next();
                addresses.add(temp.getHostAddress());
            }
            return addresses;
        } catch (DataAccessException dae) {
            throw new ServiceException(1002, dae);
        }
    }

    public String getSnmpCommunityString() throws ServiceException {
        try {
            return systemConfigurationDao.getSnmpCommunityString();
        } catch (DataAccessException dae) {
            throw new ServiceException(1002, dae);
        }
    }

    public String getSnmpContactInformation() throws ServiceException {
        try {
            return systemConfigurationDao.getSnmpContactInformation();
        } catch (DataAccessException dae) {
            throw new ServiceException(1002, dae);
        }
    }

    public String getSnmpLocation() throws ServiceException {
        try {
            return systemConfigurationDao.getSnmpLocation();
        } catch (DataAccessException dae) {
            throw new ServiceException(1002, dae);
        }
    }

    public int getSystemIdentity() throws ServiceException {
        try {
            return systemConfigurationDao.getSystemIdentity();
        } catch (DataAccessException dae) {
            throw new ServiceException(1002, dae);
        }
    }

    public Date getSystemTime() throws ServiceException {
        try {
            return systemConfigurationDao.getSystemTime();
        } catch (DataAccessException dae) {
            throw new ServiceException(1002, dae);
        }
    }

    public String getVersion() throws ServiceException {
        try {
            return systemConfigurationDao.getVersion();
        } catch (DataAccessException dae) {
            throw new ServiceException(1002, dae);
        }
    }

    public boolean isManager() throws ServiceException {
        try {
            return systemConfigurationDao.isManager();
        } catch (DataAccessException dae) {
            throw new ServiceException(1002, dae);
        }
    }

    public boolean isReplayProtectionEnabled() throws ServiceException {
        try {
            return systemConfigurationDao.isReplayProtectionEnabled();
        } catch (DataAccessException dae) {
            throw new ServiceException(1002, dae);
        }
    }

    public boolean isServiceEnabled(String serviceName) throws ServiceException {
        try {
            return systemConfigurationDao.isServiceEnabled(serviceName);
        } catch (DataAccessException dae) {
            throw new ServiceException(1002, dae);
        }
    }

    public void setBridgeConfiguration(BridgeConfiguration bridgeConfiguration) throws ServiceException {
        try {
            systemConfigurationDao.setBridgeConfiguration(bridgeConfiguration);
        } catch (DataAccessException dae) {
            throw new ServiceException(1002, dae);
        }
    }

    /**
     * Builds the InetAddress list the DAO expects from the caller's strings, so a bad entry
     * reduces the list instead of failing the whole call.
     */
    public void setDnsServers(List<String> dnsServers) throws ServiceException {
        ArrayList<InetAddress> servers = null;
        try {
            // A null input skips the loop and hands null, not an empty list, to the DAO.
            if (dnsServers != null) {
                servers = new ArrayList<InetAddress>(dnsServers.size());
                Iterator<String> i = dnsServers.iterator();
                while (i.hasNext()) {
                    String temp = i.next();
                    // Entries that StringUtil.defined rejects are skipped silently, without the
                    // log line that unknown hosts get.
                    if (!StringUtil.defined(temp)) {
                        continue;
                    }
                    try {
                        servers.add(InetAddress.getByName(temp));
                    } catch (UnknownHostException uhe) {
                        error("Encountered unknown host: " + temp);
                    }
                }
            }
            systemConfigurationDao.setDnsServers(servers);
        } catch (DataAccessException dae) {
            throw new ServiceException(1002, dae);
        }
    }

    public void setInterfaceConfiguration(DefaultInterface iface) throws ServiceException {
        try {
            systemConfigurationDao.setInterfaceConfiguration(iface);
        } catch (DataAccessException dae) {
            throw new ServiceException(1002, dae);
        }
    }

    /**
     * As with getManagerAddress there is no try block, so DAO failures propagate as
     * DataAccessException.
     */
    public void setManagerAddress(String address) throws ServiceException {
        systemConfigurationDao.setManagerAddress(address);
    }

    /**
     * Mirrors setDnsServers: null passes through as null, undefined entries are skipped, and
     * unresolvable names are logged and dropped before the list reaches the DAO.
     */
    public void setNtpServers(List<String> ntpServers) throws ServiceException {
        ArrayList<InetAddress> servers = null;
        try {
            if (ntpServers != null) {
                servers = new ArrayList<InetAddress>(ntpServers.size());
                Iterator<String> i = ntpServers.iterator();
                while (i.hasNext()) {
                    String temp = i.next();
                    if (!StringUtil.defined(temp)) {
                        continue;
                    }
                    try {
                        servers.add(InetAddress.getByName(temp));
                    } catch (UnknownHostException uhe) {
                        error("Encountered unknown host: " + temp);
                    }
                }
            }
            systemConfigurationDao.setNtpServers(servers);
        } catch (DataAccessException dae) {
            throw new ServiceException(1002, dae);
        }
    }

    public void setReplayProtectionEnabled(boolean replayProtectionEnabled) throws ServiceException {
        try {
            systemConfigurationDao.setReplayProtectionEnabled(replayProtectionEnabled);
        } catch (DataAccessException dae) {
            throw new ServiceException(1002, dae);
        }
    }

    public void setSnmpCommunityString(String snmpCommunityString) throws ServiceException {
        try {
            systemConfigurationDao.setSnmpCommunityString(snmpCommunityString);
        } catch (DataAccessException dae) {
            throw new ServiceException(1002, dae);
        }
    }

    public void setSnmpContactInformation(String snmpContactInformation) throws ServiceException {
        try {
            systemConfigurationDao.setSnmpContactInformation(snmpContactInformation);
        } catch (DataAccessException dae) {
            throw new ServiceException(1002, dae);
        }
    }

    public void setSnmpLocation(String snmpLocation) throws ServiceException {
        try {
            systemConfigurationDao.setSnmpLocation(snmpLocation);
        } catch (DataAccessException dae) {
            throw new ServiceException(1002, dae);
        }
    }

    public void setSystemTime(Date systemTime) throws ServiceException {
        try {
            systemConfigurationDao.setSystemTime(systemTime);
        } catch (DataAccessException dae) {
            throw new ServiceException(1002, dae);
        }
    }

    /**
     * Also used internally by isManagerAddressValid, which is the only method that reads the DAO
     * through this getter.
     */
    public SystemConfigurationDao getSystemConfigurationDao() {
        return systemConfigurationDao;
    }

    /**
     * Setter injection point; the field starts null, so this must run before any delegating
     * method.
     */
    public void setSystemConfigurationDao(SystemConfigurationDao systemConfigurationDao) {
        this.systemConfigurationDao = systemConfigurationDao;
    }
}
