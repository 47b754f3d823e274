/*
 * Contract for reading and replacing a whole bridge configuration, with replay protection exposed
 * as a separate flag that can be read and set on its own; every operation reports failure as
 * ConfigurationException.
 */
package com.bellator.identity.common.backend.dao.impl.config;

import com.bellator.identity.common.data.BridgeConfiguration;

public interface BridgeConfigurationStrategy {

    BridgeConfiguration getConfiguration() throws ConfigurationException;

    boolean isReplayProtectionEnabled() throws ConfigurationException;

    void setConfiguration(BridgeConfiguration bridgeConfiguration) throws ConfigurationException;

    void setReplayProtectionEnabled(boolean replayProtectionEnabled) throws ConfigurationException;

}
