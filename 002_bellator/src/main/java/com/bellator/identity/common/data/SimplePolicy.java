package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.SimplePolicyAdapter;

import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Encapsulates a policy definition in a lighter weight object.
 */
@XmlJavaTypeAdapter(SimplePolicyAdapter.class)
public interface SimplePolicy extends AuditableDataObject, Dirty, HealthLevelAware
{

  /**
   * See {@link #setTrustedNetworkId(int) #setTrustedNetworkId(int)}.
   * @return The associated {@code TrustedNetwork} Id.
   */
  public int getTrustedNetworkId(); 
  
  /**
   * The associated {@code TrustedNetwork} Id.
   * @param trustedNetworkId The associated {@code TrustedNetwork} Id.
   */
  public void setTrustedNetworkId(int trustedNetworkId);
  
  /**
   * See {@link #setSourceId(int) setSourceId(int)}.
   * @return The SimplePolicyNode Id of the protection source.
   */
  public int getSourceId(); 
  
  /**
   * The SimplePolicyNode Id of the protection source.
   * @param sourceId The SimplePolicyNode Id of the protection source.
   */
  public void setSourceId(int sourceId);
  
  /**
   * See {@link #setNotSource(boolean) setNotSource(boolean)}.
   * @return True if the policy will not intersect in the case of resolving source accordingly.
   */
  public boolean isNotSource(); 
  
  /**
   * True if the policy will not intersect in the case of resolving source accordingly.
   * @param notSource True if the policy will not intersect in the case of resolving source accordingly.
   */
  public void setNotSource(boolean notSource);
  
  /**
   * See {@link #setSourceApplicationId(int) setSourceApplicationId(int)}.
   * @return The Id of the source application.
   */
  public int getSourceApplicationId(); 
  
  /**
   * The Id of the source application.
   * @param sourceApplicationId The Id of the source application.
   */
  public void setSourceApplicationId(int sourceApplicationId);
  
  /**
   * See {@link #setNotSourceApplication(boolean) setNotSourceApplication(boolean)}.
   * @return True if the policy will not intersect in the case of resolving source application accordingly.
   */
  public boolean isNotSourceApplication(); 
  
  /**
   * True if the policy will not intersect in the case of resolving source application accordingly.
   * @param notSourceApplication True if the policy will not intersect in the case of resolving source application accordingly.
   */
  public void setNotSourceApplication(boolean notSourceApplication);
  
  /**
   * See {@link #setDestinationId(int) setDestinationId(int)}.
   * @return The SimplePolicyNode Id of the protection destination.
   */
  public int getDestinationId(); 
  
  /**
   * The SimplePolicyNode Id of the protection destination.
   * @param destinationId The SimplePolicyNode Id of the protection destination.
   */
  public void setDestinationId(int destinationId);
  
  /**
   * See {@link #setNotDestination(boolean) setNotDestination(boolean)}.
   * @return True if the policy will not intersect in the case of resolving destination accordingly.
   */
  public boolean isNotDestination(); 
  
  /**
   * True if the policy will not intersect in the case of resolving destination accordingly.
   * @param notDestination True if the policy will not intersect in the case of resolving destination accordingly.
   */
  public void setNotDestination(boolean notDestination);
  
  /**
   * See {@link #setApplicationId(int) setApplicationId(int)}.
   * @return The Id of the application.
   */
  public int getApplicationId(); 
  
  /**
   * The Id of the application.
   * @param applicationId The Id of the application.
   */
  public void setApplicationId(int applicationId);
  
  /**
   * See {@link #setNotApplication(boolean) setNotApplication(boolean)}.
   * @return True if the policy will not intersect in the case of resolving application accordingly.
   */
  public boolean isNotApplication(); 
  
  /**
   * True if the policy will not intersect in the case of resolving application accordingly.
   * @param notApplication True if the policy will not intersect in the case of resolving application accordingly.
   */
  public void setNotApplication(boolean notApplication);
  
  /**
   * See {@link #setUserId(int) setUserId(int)}.
   * @return The Id of the user.
   */
  public int getUserId(); 
  
  /**
   * The Id of the user.
   * @param userId The Id of the user.
   */
  public void setUserId(int userId);
  
  /**
   * See {@link #setNotUser(boolean) setNotUser(boolean)}.
   * @return True if the policy will not intersect in the case of resolving user accordingly.
   */
  public boolean isNotUser(); 
  
  /**
   * True if the policy will not intersect in the case of resolving user accordingly.
   * @param notUser True if the policy will not intersect in the case of resolving user accordingly.
   */
  public void setNotUser(boolean notUser);
  
  /**
   * The time the snapshot of the policy (associated pieces) was taken.
   * @return The snapshot time.
   */
  public Date getSnapshotTime();

  /**
   * The time the snapshot of the policy (associated pieces) was taken.
   * @param snapshotTime The snapshot time.
   */
  public void setSnapshotTime(Date snapshotTime);
  
  /**
   * The action of the policy, as per {@link Policy}.ACTION_*.
   * @return The action.
   */
  public int getAction();
  
  /**
   * The action of the policy, as per {@link Policy}.ACTION_*
   * @param action The action.
   */
  public void setAction(int action);
  
  /**
   * The trust direction of the policy, as per {@link Policy}.TRUST_DIRECTION_*
   * @return The direction.
   */
  public int getDirection();
  
  /**
   * The trust direction of the policy, as per {@link Policy}.TRUST_DIRECTION_*
   * @param enforcementAction The direction.
   */
  public void setDirection(int enforcementAction);
  
  /**
   * See {@link #setTimeWindowId(int) setTimeWindowId(int)}.
   * @return The Id of the time window.
   */
  public int getTimeWindowId(); 
  
  /**
   * The Id of the time window
   * @param timeWindowId The Id of the time window
   */
  public void setTimeWindowId(int timeWindowId);
  
  /**
   * See {@link #setNotTimeWindow(boolean) setNotTimeWindow(boolean)}.
   * @return True if the policy will not intersect in the case of resolving time window accordingly.
   */
  public boolean isNotTimeWindow(); 
  
  /**
   * True if the policy will not intersect in the case of resolving time window accordingly.
   * @param notTimeWindow True if the policy will not intersect in the case of resolving time window accordingly.
   */
  public void setNotTimeWindow(boolean notTimeWindow);
  
  /**
   * The identified level of the policy as per {@link Policy}.IDENT_*
   * @return The identified enum value for the policy.
   */
  public int getIdentified();
  
  /**
   * The identified level of the policy as per {@link Policy}.IDENT_*
   * @param identifiedLevel The identified level of the policy
   */
  public void setIdentified(int identifiedLevel);
  
  /**
   * The rule order value as per {@link Policy}.RULE_ORDER_*
   * @return The rule order to enforce.
   */
  public int getRuleOrder();
  
  /**
   * The rule order value as per {@link Policy}.RULE_ORDER_*
   * @param order The rule order to enforce.
   */
  public void setRuleOrder(int order);
  
  /**
   * The ServiceLevel id for the policy.
   * @return The ServiceLevel id.
   */
  public int getServiceLevelId();
  
  /**
   * The ServiceLevel id for the policy.
   * @param serviceLevelId The ServiceLevel id.
   */
  public void setServiceLevelId(int serviceLevelId);

  /**
   * The policy logging param as per {@link Policy}.LOGGING_VALUE.
   * @return The value of logging.
   */
  public int getLogging();
  
  /**
   * The direct set param of the policy logging param as per {@link Policy}.LOGGING_VALUE.  
   * This will directly set and bypass any isLoggingOn attribute manipulations.
   * @param logging The value of logging.
   */
  public void setLogging(int logging);
  
  /**
   * This method determines if logging is on or off.
   * @return True if logging is toggled on/off as per {@link Policy}.LOGGING_VALUE.
   * @deprecated Replaced by logging param.
   * @see #getLogging()
   * @see #setLogging(int)
   * @see #setLoggingOn(boolean)
   */
  @Deprecated
  public boolean isLoggingOn();

  /**
   * This method toggles logging to on/off as per {@link Policy}.LOGGING_VALUE.
   * @param loggingOn The value of logging to toggle on or off.
   * @deprecated Replaced by logging param.
   * @see #isLoggingOn()
   * @see #setLogging(int)
   */
  @Deprecated
  public void setLoggingOn(boolean loggingOn);
  
  /**
   * The policy transient attribute defines if this policy is transient.
   * @return True if this policy is transient.
   * @see #setTransient(boolean)
   */
  public boolean isTransient();
  
  /**
   * The policy transient attribute defines if this policy is transient.
   * @param transientFlag - The flag.
   * @see #isTransient()
   */
  public void setTransient(boolean transientFlag);
  
} // End of SimplePolicy interface
