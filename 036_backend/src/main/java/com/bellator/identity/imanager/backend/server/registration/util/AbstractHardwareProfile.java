package com.bellator.identity.imanager.backend.server.registration.util;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.CollectionUtil;
import com.bellator.common.util.StringUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Represents a hardware fingerprint.
 *
 */
public abstract class AbstractHardwareProfile extends LoggingObject 
implements HardwareProfile
{
  // --------------------------------------------------------------- Constants
  private static final String NETWORK_DISK_SIGNATURE_DELIMETER = ";";
  private static final String SIGNATURE_COMPONENT_DELIMETER = ",";
  private static final String V2_COMPONENT_DELIMETER = ":";
  
  // -------------------------------------------------------------- Properties
  /**
   * Version of the hardware fingerprint.
   */
  private int version;

  /**
   * Unique hardware disk signatures.
   */
  private Set<String> diskSignatures;

  /**
   * Unique hardware network signatures.
   */
  private Set<String> netSignatures;

  /**
   * Additional unique drive signatures.
   */
  private Set<String> nonDockableSignatures;

  /**
   * Non-unique drive signatures.
   */
  private Set<String> nonUniqueSignatures;
  // ------------------------------------------------------- Getters & Setters
  /**
   * Additional unique drive signatures that uniquely identify a device.
   * 
   * @return collection of additional unique signatures. Can be {@code null} or
   *         empty.
   */
  public Set<String> getNonDockableSignatures()
  {
    return this.nonDockableSignatures;
  }

  /**
   * Non-unique drive signatures that increase confidence in a match.
   * 
   * @return collection of non-unique signatures. Can be {@code null} or empty.
   */
  public Set<String> getNonUniqueSignatures()
  {
    return this.nonUniqueSignatures;
  }

  /**
   * Current signature version.
   * 
   * @return version of the signature = 1 for disk/network only, 2 for
   *         detachable, non-unique signatures
   */
  public int getVersion()
  {
    return this.version;
  }

  /**
   * Change the version of the signature.
   * 
   * @param version
   *          version number of the signature
   */
  public void setVersion(int version)
  {
    this.version = version;
  }

  // ------------------------------------------------------------ Constructors
  /**
   * Default constructor complete with all collections.
   * 
   * @param netSignatures
   *          unique network signatures
   * @param diskSignatures
   *          unique disk signatures
   * @param nonDockSignatures
   *          additional detachable unique disk signatures
   * @param nonUniqueSignatures
   *          non-unique disk signatures (e.g., MICROSD cards)
   */
  protected AbstractHardwareProfile(String netSignatures,
          String diskSignatures, String nonDockSignatures,
          String nonUniqueSignatures)
  {
    StringBuffer strbf = new StringBuffer();
    
    if (StringUtil.defined(netSignatures))
    {
      strbf.append(netSignatures);
    }
    strbf.append(NETWORK_DISK_SIGNATURE_DELIMETER);
    
    if (StringUtil.defined(diskSignatures))
    {
      strbf.append(diskSignatures);
    }
    
    if (StringUtil.defined(nonDockSignatures) || StringUtil.defined(nonUniqueSignatures))
    {
      strbf.append(V2_COMPONENT_DELIMETER);
      
      if (StringUtil.defined(nonDockSignatures))
      {
        strbf.append(nonDockSignatures);
      }
      strbf.append(V2_COMPONENT_DELIMETER);
      
      if (StringUtil.defined(nonUniqueSignatures))
      {
        strbf.append(nonUniqueSignatures);
      }
    }

    // Run the parser
    this.parseHardwareProfileString(strbf.toString());
  }

  /**
   * Return the string version of the device description.
   * 
   * @return description of the device
   */
  public String toProfileString()
  {
    StringBuffer strbf = new StringBuffer();
    
    if (this.netSignatures != null)
    {
      strbf.append(CollectionUtil.join(this.netSignatures, SIGNATURE_COMPONENT_DELIMETER));
    }
    strbf.append(NETWORK_DISK_SIGNATURE_DELIMETER);

    if (this.diskSignatures != null)
    {
      strbf.append(CollectionUtil.join(this.diskSignatures, SIGNATURE_COMPONENT_DELIMETER));
    }

    if (this.nonDockableSignatures != null || this.nonUniqueSignatures != null)
    {
      strbf.append(V2_COMPONENT_DELIMETER);
      
      if (this.nonDockableSignatures != null)
      {
        strbf.append(CollectionUtil.join(this.nonDockableSignatures, SIGNATURE_COMPONENT_DELIMETER));
        if (this.nonUniqueSignatures != null)
        {
          strbf.append(V2_COMPONENT_DELIMETER);
        }
      }
      
      if (this.nonUniqueSignatures != null)
      {
        strbf.append(CollectionUtil.join(this.nonUniqueSignatures, SIGNATURE_COMPONENT_DELIMETER));
      }
    }

    return strbf.toString();
  }

  /**
   * Build the profile from its serialized string.
   * 
   * @param hardwareProfileString
   *          device profile string
   */
  protected AbstractHardwareProfile(String hardwareProfileString) {
    // Run the parser
    this.parseHardwareProfileString(hardwareProfileString);
}
  
  /**
   * Get the unique hardware disk signatures.
   * 
   * @return unique disk signatures
   */
  public Set<String> getDiskSignatures()
  {
    return this.diskSignatures;
  }

  /**
   * Threshold for overall matches
   * 
   * @return threshold for match
   */
  protected abstract float getDeviceMatchThreshold();

  /**
   * Threshold for non-dockable matches
   * 
   * @return threshold for match
   */
  protected abstract float getNonDockableMatchThreshold();

  /**
   * Threshold for non-unique matches
   * 
   * @return threshold for match
   */
  protected abstract float getNonUniqueMatchThreshold();

  /**
   * Get the unique hardware network signatures.
   * 
   * @return unique network signatures
   */
  public Set<String> getNetworkSignatures()
  {
    return this.netSignatures;
  }

  /**
   * Returns the percentage of found signatures that belong in both.
   * 
   * @param ref
   *          reference collection to base percentage on
   * @param check
   *          check collection to compare to
   * 
   * @return percent of matching signatures
   */
  private float getPercentMatch(Collection<String> ref, Collection<String> check)
  {
    // Initialize results container
    int present = 0;

    // If the number of signatures is 0, check is always true
    if (ref == null || ref.size() == 0)
    {
      this.warn("Reference hardware collection is null.  Any change is valid");
      return 1;
    }

    // Check presence of signatures
    if (true == this.isDebugEnabled())
    {
      this.debug("Comparing reference collection " + ref + " to collection " + check);
    }
    for(String signature : ref){
      if (true == this.isDebugEnabled())
      {
        this.debug("Checking if reference signature " + signature + " is in alternate profile");
      }
      if (check != null && signature != null && check.contains(signature))
      {
        if (true == this.isDebugEnabled())
        {
          this.debug("Matching signature found");
        }
        present++;
      }
    }

    if (true == this.isDebugEnabled())
    {
      this.debug("Found " + ref.size() + " signatures of which " + present + " were present");
    }
    return ((float) present / (float) ref.size());
  }

  /**
   * Return the number of signatures in the collection or zero if null.
   * 
   * @param c
   *          collection of signatures
   * 
   * @return number of signatures in collection
   */
  private int getSignatureCount(Collection<String> c)
  {
    return c != null ? c.size() : 0;
  }

  /**
   * Returns true if the reference hardware profile implies this hardware
   * profile. A device implies itself.
   * 
   * <p>
   * <b>Note:</b> Confirming that the hardware profile is contained in the
   * reference profile does not mean that the device is this one, since there
   * may be different computers composed of the same hardware.
   * 
   * @param pHP
   *          device attempting to authenticate
   * 
   * @return {@code true} if the the loading hardware profile implies this
   *         reference profile.
   */
  public boolean implies(HardwareProfile pHP)
  {
    // Initialize return value
    float diskMatchPercent, netMatchPercent, devMatchPercent, nonDockableMatchPercent, nonUniqueMatchPercent;

    // Check if either hardware profile is not defined
    int pDiskCount = this.getSignatureCount(pHP.getDiskSignatures());
    int pNetCount = this.getSignatureCount(pHP.getNetworkSignatures());
    int pAddCount = this.getSignatureCount(pHP.getNonDockableSignatures());
    int pNonUnCount = this.getSignatureCount(pHP.getNonUniqueSignatures());
    if (pDiskCount == 0 && pNetCount == 0 && pAddCount == 0 && pNonUnCount == 0)
    {
      return true;
    }

    // Compare net & disk signatures
    diskMatchPercent = this.getPercentMatch(pHP.getDiskSignatures(),
            this.getDiskSignatures());
    netMatchPercent = this.getPercentMatch(pHP.getNetworkSignatures(),
            this.getNetworkSignatures());

    // Compare non-dockable & non unique signatures
    nonDockableMatchPercent = this.getPercentMatch(
            pHP.getNonDockableSignatures(), this.getNonDockableSignatures());
    nonUniqueMatchPercent = this.getPercentMatch(
            pHP.getNonUniqueSignatures(), this.getNonUniqueSignatures());

    if (true == this.isDebugEnabled())
    {
      this.debug("Disk siganature match: " + diskMatchPercent);
    }

    if (true == this.isDebugEnabled())
    {
      this.debug("Network signature match: " + netMatchPercent);
      this.debug("Device match percent: " + this.getDeviceMatchThreshold());
    }

    if (true == this.isDebugEnabled())
    {
      this.debug("Non-dockable signature match: " + nonDockableMatchPercent);
      this.debug("Non-dockable match percent: "
              + this.getNonDockableMatchThreshold());
    }

    if (true == this.isDebugEnabled())
    {
      this.debug("Non-unique signature match: " + nonUniqueMatchPercent);
      this.debug("Non-unique percent: " + this.getNonUniqueMatchThreshold());
    }

    // Get the overall match for this host, weighted by signature counts
    devMatchPercent = (diskMatchPercent * pDiskCount + netMatchPercent * pNetCount)
            / (pDiskCount + pNetCount);

    return ((devMatchPercent >= this.getDeviceMatchThreshold()) || ( this.getVersion() == 2
            && pHP.getVersion() == 2
            && nonDockableMatchPercent >= this
                    .getNonDockableMatchThreshold() && nonUniqueMatchPercent >= this
            .getNonUniqueMatchThreshold()));
  }

  /**
   * Parse the hardware profile string into protected components.
   * 
   * @param hardwareProfileString
   *          device profile string.
   */
  private void parseHardwareProfileString(String hardwareProfileString)
  {
    // Log result
    if (true == this.isDebugEnabled())
    {
      this.debug("Parsing hardware profile string: " + hardwareProfileString);
    }

    // Check signatures
    if (hardwareProfileString == null)
    {
      return;
    }

    // Split string into components
    String[] v1V2Components = StringUtil.split(hardwareProfileString,
            V2_COMPONENT_DELIMETER);

    if (v1V2Components.length == 3)
    {
      // v2 signature
      this.setVersion(2);
    }
    else
    {
      // v1 signature - there may be more if this wasn't split correctly
      this.setVersion(1);
    }

    // Handle disk and net signatures
    this.parseV1HardwareProfileString(v1V2Components[0]);
    if (this.getVersion() == 2)
    {
      this.parseV2HardwareProfileStrings(v1V2Components[1], v1V2Components[2]);
    }
  }

  /**
   * Parse v2 signatures
   * 
   * @param additionalUniqueSignatures
   *          longlived, unique signatures
   * @param nonUniqueSignatures
   *          non-unique device signatures
   */
  private void parseV2HardwareProfileStrings(String additionalUniqueSignatures,
          String nonUniqueSignatures)
  {
    // Log result
    if (true == this.isDebugEnabled())
    {
      this.debug("Found additional unique signatures: "
              + additionalUniqueSignatures + ", non-unique signatures: "
              + nonUniqueSignatures);
    }

    // Add V2 signatures
    this.nonDockableSignatures = this
            .parseSignatureString(additionalUniqueSignatures);
    this.nonUniqueSignatures = this.parseSignatureString(nonUniqueSignatures);

    // Log results
    if (true == this.isDebugEnabled())
    {
      this.debug("Parsed additional unique signatures: "
              + this.nonDockableSignatures);
      this.debug("Parsed non-unique signatures: " + this.nonUniqueSignatures);
    }
  }

  /**
   * Parse v1 signatures
   * 
   * @param v1Signature
   *          network and disk signatures
   */
  private void parseV1HardwareProfileString(String v1Signature)
  {
    // Split out disk and net signatures
    String[] diskNetSignatures = StringUtil.split(v1Signature,
            NETWORK_DISK_SIGNATURE_DELIMETER);

    // Validate strings
    if (diskNetSignatures.length != 2)
    {
      throw new IllegalArgumentException("Invalid hardware profile description: "
              + v1Signature);
    }

    // Log result
    if (true == this.isDebugEnabled())
    {
      this.debug("Found net signatures: " + diskNetSignatures[0]
              + ", disk signatures: " + diskNetSignatures[1]);
    }

    // Add Network signatures
    this.netSignatures = this.parseSignatureString(diskNetSignatures[0]);

    // Add Disk signatures
    this.diskSignatures = this.parseSignatureString(diskNetSignatures[1]);

    // Log results
    if (true == this.isDebugEnabled())
    {
      this.debug("Parsed net signatures: " + this.netSignatures);
      this.debug("Parsed disk signatures: " + this.diskSignatures);
    }
  }

  /**
   * Parse list of signatures from string.
   * 
   * @param sigString
   *          list of signatures
   * 
   * @return collection of signatures
   */
  private Set<String> parseSignatureString(String sigString)
  {
    // Check parameter
    if (true == this.isDebugEnabled())
    {
      this.debug("Parsing signature string: " + sigString);
    }

    // Split disk signatures
    String[] values = StringUtil.split(sigString,
            SIGNATURE_COMPONENT_DELIMETER);
    Set<String> valueList = new HashSet<String>(values.length);
    for (int i = 0; i < values.length; i++)
    {
      if (StringUtil.defined(values[i]))
      {
        valueList.add(values[i]);
      }
    }

    return Collections.unmodifiableSet(valueList);
  }

  /**
   * Returns description string for object
   * 
   * @return description of device profile
   */
  public String toString()
  {
    return ("HardwareProfile: disk signatures = " + this.getDiskSignatures()
            + ", network signatures = " + this.getNetworkSignatures());
  }
}
