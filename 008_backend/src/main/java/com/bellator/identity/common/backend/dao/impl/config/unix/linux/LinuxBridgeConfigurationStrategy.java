/*
 * Restarts the bridge on Linux by running a configurable command through an injected
 * SystemCommandDao. Both the command and the DAO are set through setters and must be set before
 * restartBridge runs.
 */
package com.bellator.identity.common.backend.dao.impl.config.unix.linux;

import com.bellator.identity.common.backend.dao.SystemCommandDao;
import com.bellator.identity.common.backend.dao.impl.config.AbstractBridgeConfigurationStrategy;
import com.bellator.identity.common.backend.dao.impl.config.ConfigurationException;

public class LinuxBridgeConfigurationStrategy extends AbstractBridgeConfigurationStrategy {

    private String bridgeRestartCommand = null;
    private SystemCommandDao systemCommandDao = null;

    public String getBridgeRestartCommand() {
        return bridgeRestartCommand;
    }

    public SystemCommandDao getSystemCommandDao() {
        return systemCommandDao;
    }

    @Override
    protected void restartBridge() throws ConfigurationException {
        if (isDebugEnabled()) {
            debug("Restarting bridge");
        }        
        StringBuffer strbf = new StringBuffer();
        // Any nonzero exit status counts as failure, and whatever the command wrote into the
        // buffer passed in the third position is appended to the exception message.
        int rv = systemCommandDao.executeCommand(bridgeRestartCommand, null, strbf, true);
        if (rv != 0) {
            throw new ConfigurationException("Error restarting bridge: " + strbf);
        }
    }

    public void setBridgeRestartCommand(String bridgeRestartCommand) {
        this.bridgeRestartCommand = bridgeRestartCommand;
    }

    public void setSystemCommandDao(SystemCommandDao systemCommandDao) {
        this.systemCommandDao = systemCommandDao;
    }

}
