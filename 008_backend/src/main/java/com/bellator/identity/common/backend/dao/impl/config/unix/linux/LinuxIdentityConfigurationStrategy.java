/*
 * Reads the numeric system identity by running a fixed external command through an injected
 * SystemCommandDao and parsing what it writes into the output buffer; the DAO must be injected
 * before getSystemIdentity is called.
 */
package com.bellator.identity.common.backend.dao.impl.config.unix.linux;

import com.bellator.identity.common.backend.dao.SystemCommandDao;
import com.bellator.identity.common.backend.dao.impl.config.AbstractIdentityConfigurationStrategy;
import com.bellator.identity.common.backend.dao.impl.config.ConfigurationException;

public class LinuxIdentityConfigurationStrategy extends AbstractIdentityConfigurationStrategy {

    private static final String SYSTEM_ID_COMMAND = "/opt/tnt/bin/sid";

    private SystemCommandDao systemCommandDao = null;

    public SystemCommandDao getSystemCommandDao() {
        return systemCommandDao;
    }

    @Override
    public int getSystemIdentity() throws ConfigurationException {
        if (isDebugEnabled()) {
            debug("Getting system identity");
        }

        StringBuffer strbf = new StringBuffer();
        int rv = systemCommandDao.executeCommand(SYSTEM_ID_COMMAND, strbf, null, true);
        if (rv != 0) {
            throw new ConfigurationException("Error reading system identity");
        }
        // Empty output yields 0; otherwise Integer.parseInt needs bare digits, so output "42"
        // gives 42 while surrounding whitespace throws NumberFormatException.
        return strbf.length() > 0 ? Integer.parseInt(strbf.toString()) : 0;
    }

    public void setSystemCommandDao(SystemCommandDao systemCommandDao) {
        this.systemCommandDao = systemCommandDao;
    }
}
