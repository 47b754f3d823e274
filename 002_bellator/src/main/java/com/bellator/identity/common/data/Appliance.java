/*
 * A contract for an appliance whose stored configuration, running configuration, status and
 * information can be read, and whose stored and running configurations and information can be
 * written. Every method except setInformation declares ApplianceException. contactManager reports
 * its result as a boolean.
 */
package com.bellator.identity.common.data;

public interface Appliance
{
  /**
   * The stored configuration, kept apart from the running one below, so the two can differ.
   */
  ApplianceConfiguration getConfiguration() throws ApplianceException;
  void setConfiguration(ApplianceConfiguration configuration) throws ApplianceException;
  ApplianceConfiguration getRunningConfiguration() throws ApplianceException;
  void setRunningConfiguration(ApplianceConfiguration runningConfiguration) throws ApplianceException;
  ApplianceStatus getStatus() throws ApplianceException;
  ApplianceInformation getInformation() throws ApplianceException;
  void setInformation(ApplianceInformation information);
  /**
   * Takes the manager address as a String and returns a boolean result.
   */
  boolean contactManager(String managerAddress) throws ApplianceException;
}
