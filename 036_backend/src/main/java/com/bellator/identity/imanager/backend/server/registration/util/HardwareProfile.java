package com.bellator.identity.imanager.backend.server.registration.util;

import java.util.Set;

/**
 * Interface for a device hardware fingerprint.
 *
 */
public interface HardwareProfile
{

  /**
   * Returns the collection of non-host adapter signatures that attach to this device.
   * 
   * @return signatures for non-host attached devices
   */
  public Set<String> getNonDockableSignatures();

  /**
   * Returns the collection of non-unique signatures that attach to this device.
   * 
   * @return signatures for non-unique devices
   */
  public Set<String> getNonUniqueSignatures();

  /**
   * Access to the version of the device signature
   * 
   * @return signature version for the device
   */
  public int getVersion();

  /**
   * Returns a list of disk or removable drive signatures for this device.
   * 
   * @return list of disk signatures
   */
  public Set<String> getDiskSignatures();

  /**
   * Returns the collection of network signatures that uniquely identify this device.
   * 
   * @return signatures for the device
   */
  public Set<String> getNetworkSignatures();

  /**
   * Returns whether the given device profile is likely to be the same hardware
   * as the current hardware profile.
   * 
   * <p>
   * Note: Confirming that the hardware profile is contained in the reference
   * profile does not mean that the device is this one, since there may be
   * different computers composed of the same hardware.
   * 
   * @param profile
   *          the profile of the given device to see if it matches the current
   *          profile.
   * 
   * @return whether the two fingerprints are likely from the same device.
   */
  public boolean implies(HardwareProfile profile);
}
