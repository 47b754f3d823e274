package com.bellator.identity.common.data;

/**
 * Represents an appliance.
 */
public interface ApplianceV2 {


  /**
   * Get the configuration of the appliance.
   *
   * @return the configuration
   * @throws ApplianceException if the configuration cannot be retrieved from the appliance.
   */
  ApplianceConfiguration getConfiguration()
      throws ApplianceException;

  /**
   * Set the configuration for the appliance.
   *
   * @param configuration the configuration for the appliance
   * @throws ApplianceException if the configuration cannot be applied to appliance
   */
  void setConfiguration(ApplianceConfiguration configuration)
      throws ApplianceException;


  /**
   * Get the running configuration of the appliance.
   *
   * @return the running configuration
   * @throws ApplianceException if the running configuration cannot be retrieved from the appliance.
   */
  ApplianceConfiguration getRunningConfiguration()
      throws ApplianceException;

  /**
   * Apply this configuration to the appliance.
   *
   * @param runningConfiguration the running configuration for the appliance
   * @throws ApplianceException if the running configuration cannot be applied to appliance
   */
  void setRunningConfiguration(ApplianceConfiguration runningConfiguration)
      throws ApplianceException;

  /**
   * Get the status of the appliance.
   *
   * @return the appliance status
   * @throws ApplianceException if the appliance status cannot be retrieved
   */
  ApplianceStatusV2 getStatus() throws ApplianceException;

  /**
   * Get the appliance's specific information.
   *
   * @return the information
   * @throws ApplianceException if the appliance information cannot be retrieved
   */
  ApplianceInformation getInformation() throws ApplianceException;

  /**
   * Set the appliance's specific information.
   *
   * @param information new appliance information
   */
  void setInformation(ApplianceInformation information);


  /**
   * Attempts to contact a manager.
   *
   * @param ipOrHost the IP or host name to check for a manager
   * @return true if we were able to contact the manager
   */
  boolean contactManager(String ipOrHost) throws ApplianceException;
}
