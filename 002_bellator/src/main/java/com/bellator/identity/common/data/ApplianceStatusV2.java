package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.ApplianceStatusV2Adapter;

import java.io.Serializable;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The adapter is needed because JAXB cannot bind an interface. Unlike ApplianceStatus, this type
 * is Serializable, so implementations must keep their fields serializable.
 */
@XmlJavaTypeAdapter(ApplianceStatusV2Adapter.class)
public interface ApplianceStatusV2 extends Serializable {

    /**
   * @return the current status of software upgrade
   */
  ApplianceComponentStatusV2 getSoftwareUpgradeStatus();

  /**
   * @return the current status of password
   */
  ApplianceComponentStatusV2 getPasswordStatus();

  ApplianceComponentStatusV2 getBridgeStatus();

  ApplianceComponentStatusV2 getGrdFileStatus();

  ApplianceComponentStatusV2 getHardDriveStatus();

  ApplianceComponentStatusV2 getIdentityCaptureStatus();
  
  ApplianceComponentStatusV2 getPolicyStatus();

  ApplianceComponentStatusV2 getServicesStaus();
  ApplianceComponentStatusV2 getSystemIdentityStatus();
  ApplianceComponentStatusV2 getSystemModuleStatus();



  /**
   * General status is a plain String here, where ApplianceStatus uses StatusType. Code converting
   * between the two versions has to map the value.
   */
  String getGeneralStatus();

  ApplianceComponentStatusV2 getHighAvailabilityStatus();

  /**
   * Sets the HA enabled state.
   *
   * @param enabled new HA enabled state
   */
  void setHighAvailabilityEnabled(boolean enabled);

  /**
   * @return whether high availability is enabled
   */
  boolean getHighAvailabilityEnabled();

  /**
   * @return inline operation
   */
  String getInline();

  void setInline(String inline);

  /**
   * @return mode operation
   */
  String getMode();

  void setMode(String mode);

  /**
   * @return state operation
   */
  String getState();

  void setState(String operation);
  
  /**
   * Adds one status to the collection that getComponentStatuses exposes.
   */
  void addComponentStatus(ApplianceComponentStatusV2 status);
  
  ApplianceComponentStatusV2Container getComponentStatuses();
  
  /**
   * Replaces the whole container in a single call, as an alternative to adding statuses one at a
   * time.
   */
  void setComponentStatuses(ApplianceComponentStatusV2Container container);

}
