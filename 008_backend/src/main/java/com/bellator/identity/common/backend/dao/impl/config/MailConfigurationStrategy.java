/*
 * Contract for reading and replacing the single mail relay host address.
 */
package com.bellator.identity.common.backend.dao.impl.config;

import java.net.InetAddress;

public interface MailConfigurationStrategy {

    InetAddress getRelay() throws ConfigurationException;

    void setRelay(InetAddress mailRelay) throws ConfigurationException;

}
