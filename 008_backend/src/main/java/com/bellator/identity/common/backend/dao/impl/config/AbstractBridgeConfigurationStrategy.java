/*
 * Loads and saves bridge settings (MTU, ageing, priority, forwarding delay, GC interval, hello,
 * maximum age, STP) and a replay-protection flag as string values, through an injected
 * IdentityConfigurationStrategy. getConfiguration parses each stored string into a
 * BridgeConfiguration. setConfiguration writes every field back and then calls restartBridge,
 * which is the only step a subclass supplies. The strategy must be set through
 * setIdentityConfigurationStrategy before any other call, or a NullPointerException follows.
 */
package com.bellator.identity.common.backend.dao.impl.config;

import com.bellator.common.logging.LoggingObject;
import com.bellator.identity.common.data.BridgeConfiguration;

public abstract class AbstractBridgeConfigurationStrategy extends LoggingObject implements BridgeConfigurationStrategy {


    /**
     * Configuration keys: numeric settings are stored as decimal text, and STP is stored as the
     * "on" or "off" token below.
     */
    private static final String 	BRIDGE_MTU_TOKEN = "BRIDGE_MTU";
    private static final String		BRIDGE_AGEING_TIME_TOKEN = "BR_T_AGE_TIME";
    private static final String		BRIDGE_PRIORITY_TOKEN = "BR_PRIORITY";
    private static final String		BRIDGE_FORWARDING_DELAY_TIME_TOKEN = "BR_T_FWD_DELAY";
    private static final String		BRIDGE_GARBAGE_COLLECTION_INTERVAL_TIME_TOKEN = "BR_T_GC_INTERVAL";
    private static final String		BRIDGE_HELLO_TIME_TOKEN = "BR_T_HELLO";
    private static final String		BRIDGE_MAX_MSG_AGE_TOKEN = "BR_T_MAX_AGE";
    private static final String		BRIDGE_STP_PROBE_TOKEN = "BR_STP_PROBE";
    private static final String		BRIDGE_STP_PROBE_ON_TOKEN = "on";
    private static final String		BRIDGE_STP_PROBE_OFF_TOKEN = "off";
    /**
     * Stored as "1" when enabled and "0" when disabled.
     */
    private static final String    	REPLAY_PROTECTON_TOKEN = "TNT_TCP_REPLAY_PROTECTION_ENABLED";
    /**
     * Source and sink for every value here; it is null until injected.
     */
    private IdentityConfigurationStrategy identityConfigurationStrategy = null;


    /**
     * @see com.bellator.identity.common.backend.dao.impl.config.BridgeConfigurationStrategy#getConfiguration()
     */
    @Override
	public BridgeConfiguration getConfiguration() throws ConfigurationException {

      // Each field is a separate lookup. A value that isn't decimal integer text makes
      // Integer.parseInt throw NumberFormatException, which is not wrapped in
      // ConfigurationException.
      BridgeConfiguration bc = new BridgeConfiguration();

      bc.setMtu(Integer.parseInt(identityConfigurationStrategy.getConfigurationValue(BRIDGE_MTU_TOKEN)));
      bc.setAgeingTime(Integer.parseInt(identityConfigurationStrategy.getConfigurationValue(BRIDGE_AGEING_TIME_TOKEN)));
      bc.setPriority(Integer.parseInt(identityConfigurationStrategy.getConfigurationValue(BRIDGE_PRIORITY_TOKEN)));
      bc.setForwardingDelayTime(Integer.parseInt(identityConfigurationStrategy.getConfigurationValue(BRIDGE_FORWARDING_DELAY_TIME_TOKEN)));
      bc.setGarbageCollectionIntervalTime(Integer.parseInt(identityConfigurationStrategy.getConfigurationValue(BRIDGE_GARBAGE_COLLECTION_INTERVAL_TIME_TOKEN)));
      bc.setHelloTime(Integer.parseInt(identityConfigurationStrategy.getConfigurationValue(BRIDGE_HELLO_TIME_TOKEN)));
      bc.setMaximumMessageAge(Integer.parseInt(identityConfigurationStrategy.getConfigurationValue(BRIDGE_MAX_MSG_AGE_TOKEN)));
      // STP reads as enabled only for the exact, case-sensitive text "on"; "off", "ON" or any
      // other text gives false, and a null value throws NullPointerException.
      bc.setStpEnabled(identityConfigurationStrategy.getConfigurationValue(BRIDGE_STP_PROBE_TOKEN).equals(BRIDGE_STP_PROBE_ON_TOKEN));

      return bc;

    }

    public final IdentityConfigurationStrategy getIdentityConfigurationStrategy() {
        return identityConfigurationStrategy;
    }

  /**
     * @see com.bellator.identity.common.backend.dao.impl.config.BridgeConfigurationStrategy#isReplayProtectionEnabled()
     */
    @Override
	public boolean isReplayProtectionEnabled() throws ConfigurationException {
        // Only exactly "1" counts as enabled; "0", "true" or any other text gives false.
        return identityConfigurationStrategy.getConfigurationValue(REPLAY_PROTECTON_TOKEN).equals("1") ? true : false;


    }

  /**
     * @throws ConfigurationException
     */
    protected abstract void restartBridge() throws ConfigurationException;


  /**
     * @see com.bellator.identity.common.backend.dao.impl.config.BridgeConfigurationStrategy#setConfiguration(com.bellator.identity.common.data.BridgeConfiguration)
     */
    @Override
	public final void setConfiguration(BridgeConfiguration bridgeConfiguration) throws ConfigurationException {

       if(isDebugEnabled()) {
          debug("Setting bridge parameters: " + bridgeConfiguration);
       }

       // Parameters are written before the restart, so the bridge restarts with the new values. If
       // any write throws ConfigurationException, the restart is skipped, and keys already written
       // are not rolled back.
       updateBridgeConfigurationParameters(bridgeConfiguration);
       restartBridge();

    }


    public final void setIdentityConfigurationStrategy(IdentityConfigurationStrategy identityConfigurationStrategy) {
        this.identityConfigurationStrategy = identityConfigurationStrategy;
    }

  /**
     * @see com.bellator.identity.common.backend.dao.impl.config.BridgeConfigurationStrategy#setReplayProtectionEnabled(boolean)
     */
    @Override
	public void setReplayProtectionEnabled(boolean replayProtectionEnabled) throws ConfigurationException {
        // Writes "1" or "0", the only forms isReplayProtectionEnabled interprets.
        identityConfigurationStrategy.setConfigurationValue(REPLAY_PROTECTON_TOKEN,replayProtectionEnabled ? "1" : "0");

    }

    /**
     * @throws ConfigurationException
     */
    private void updateBridgeConfigurationParameters(BridgeConfiguration bridgeConfiguration) throws ConfigurationException {

        // Each setting is written as decimal text with its own setConfigurationValue call. With
        // AbstractIdentityConfigurationStrategy, each call saves the whole file again, so one
        // update means eight separate saves.
        identityConfigurationStrategy.setConfigurationValue(BRIDGE_MTU_TOKEN, Integer.toString(bridgeConfiguration.getMtu()));
        identityConfigurationStrategy.setConfigurationValue(BRIDGE_AGEING_TIME_TOKEN, Integer.toString(bridgeConfiguration.getAgeingTime()));
        identityConfigurationStrategy.setConfigurationValue(BRIDGE_PRIORITY_TOKEN, Integer.toString(bridgeConfiguration.getPriority()));
        identityConfigurationStrategy.setConfigurationValue(BRIDGE_FORWARDING_DELAY_TIME_TOKEN, Integer.toString(bridgeConfiguration.getForwardingDelayTime()));
        identityConfigurationStrategy.setConfigurationValue(BRIDGE_GARBAGE_COLLECTION_INTERVAL_TIME_TOKEN, Integer.toString(bridgeConfiguration.getGarbageCollectionIntervalTime()));
        identityConfigurationStrategy.setConfigurationValue(BRIDGE_HELLO_TIME_TOKEN, Integer.toString(bridgeConfiguration.getHelloTime()));
        identityConfigurationStrategy.setConfigurationValue(BRIDGE_MAX_MSG_AGE_TOKEN, Integer.toString(bridgeConfiguration.getMaximumMessageAge()));
        // Writes the same on/off tokens that getConfiguration compares against, so a saved value
        // reads back unchanged.
        identityConfigurationStrategy.setConfigurationValue(BRIDGE_STP_PROBE_TOKEN, bridgeConfiguration.isStpEnabled() ? BRIDGE_STP_PROBE_ON_TOKEN : BRIDGE_STP_PROBE_OFF_TOKEN);


    }



}
