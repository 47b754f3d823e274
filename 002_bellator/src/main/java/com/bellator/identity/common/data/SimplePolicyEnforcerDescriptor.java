package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.SimpleApplicationAdapter;
import com.bellator.identity.common.data.jaxb.adapters.SimpleDomainMemberAdapter;
import com.bellator.identity.common.data.jaxb.adapters.SimpleEnforcedProtocolAdapter;
import com.bellator.identity.common.data.jaxb.adapters.SimplePolicyAdapter;
import com.bellator.identity.common.data.jaxb.adapters.SimplePolicyNodeAdapter;
import com.bellator.identity.common.data.jaxb.adapters.SimpleServiceLevelAdapter;
import com.bellator.identity.common.data.jaxb.adapters.SimpleTimeWindowAdapter;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * This represents a bundle of elements to make available to enforcers
 * with respect to smaller sets of data that support policy resolution.
 */
@XmlType(name = "SimplePolicyEnforcerDescriptorType")
public class SimplePolicyEnforcerDescriptor implements Serializable
{
  
  /**
   * All lists start null and stay null until set; a null list is marshalled without its wrapper
   * element.
   */
  private List<SimplePolicyNode> policyNodes;
  
  /**
   * Can hold SimpleGroup entries, since SimpleGroup extends SimpleDomainMember.
   */
  private List<SimpleDomainMember> domainMembers;
  
  private List<SimpleApplication> applications;
  
  private List<SimplePolicy> policies;

  private List<SimpleEnforcedProtocol> acceptProtocols;
  
  private List<SimpleEnforcedProtocol> dropProtocols;
  
  private List<SimpleTimeWindow> timeWindows;
  
  private List<SimpleServiceLevel> serviceLevels;
  
  /**
   * Bit mask: bit 0x01 logs inbound rejects, bit 0x02 outbound; 3 sets both.
   */
  private int rejectsLogged;
  
  private boolean connectionsTracked;
  
  private boolean policyActive;
  
  private boolean replayProtection;
  
  private boolean checkHealth;
  
  private boolean inline;
  
  /**
   * Instantiate SimplePolicyEnforcerDescriptor
   */
  public SimplePolicyEnforcerDescriptor()
  {
    // JAXB builds instances through this constructor. The copy constructor starts here, so an
    // absent source leaves every field at its default.
    super();
  }
  
  /**
   * Copy constructor that shallow-copies member variables.
   * @param toCopy SimplePolicyEnforcerDescriptor to shallow-copy
   */
  public SimplePolicyEnforcerDescriptor(SimplePolicyEnforcerDescriptor toCopy)
  {
    this();
    // A null source gives null lists, 0 and false, the same as the no-argument constructor.
    if(toCopy != null) {
      // Lists are shared, not copied: adding to or removing from a list in one descriptor shows in
      // the other.
      this.policyNodes = toCopy.getPolicyNodes();
      this.domainMembers = toCopy.getDomainMembers();
      this.applications = toCopy.getApplications();
      this.policies = toCopy.getPolicies();
      this.acceptProtocols = toCopy.getAcceptProtocols();
      this.dropProtocols = toCopy.getDropProtocols();
      this.timeWindows = toCopy.getTimeWindows();
      this.serviceLevels = toCopy.getServiceLevels();
      // isRejectsLogged returns the int mask despite its boolean-style name.
      this.rejectsLogged = toCopy.isRejectsLogged();
      this.connectionsTracked = toCopy.isConnectionsTracked();
      this.policyActive = toCopy.isPolicyActive();
      this.replayProtection = toCopy.isReplayProtection();
      this.checkHealth = toCopy.isCheckHealth();
      this.inline = toCopy.isInline();
    }
  }

  /**
   * Obtain list of {@link SimpleEnforcedProtocol} objects to accept.
   * @return List of {@link SimpleEnforcedProtocol} objects to accept.
   */
  @XmlElementWrapper(name = "acceptProtocols")
  @XmlElement(name = "protocol")
  @XmlJavaTypeAdapter(SimpleEnforcedProtocolAdapter.class)
  public List<SimpleEnforcedProtocol> getAcceptProtocols()
  {
    // Accept and drop lists both use protocol as the item element; only the wrapper name,
    // acceptProtocols or dropProtocols, tells them apart.
    return this.acceptProtocols;
  }

  /**
   * Define list of {@link SimpleEnforcedProtocol} objects to accept.
   * @param acceptProtocols List of {@link SimpleEnforcedProtocol} objects to accept.
   */
  public void setAcceptProtocols(List<SimpleEnforcedProtocol> acceptProtocols)
  {
    // The list is kept by reference, as in every setter here, so the caller's later changes show
    // through.
    this.acceptProtocols = acceptProtocols;
  }

  /**
   * Obtain list of {@link SimpleEnforcedProtocol} objects to drop.
   * @return List of {@link SimpleEnforcedProtocol} objects to drop.
   */
  @XmlElementWrapper(name = "dropProtocols")
  @XmlElement(name = "protocol")
  @XmlJavaTypeAdapter(SimpleEnforcedProtocolAdapter.class)
  public List<SimpleEnforcedProtocol> getDropProtocols()
  {
    return this.dropProtocols;
  }

  /**
   * Define list of {@link SimpleEnforcedProtocol} objects to drop.
   * @param dropProtocols List of {@link SimpleEnforcedProtocol} objects to drop.
   */
  public void setDropProtocols(List<SimpleEnforcedProtocol> dropProtocols)
  {
    this.dropProtocols = dropProtocols;
  }

  /**
   * Obtain a list of {@link SimplePolicy} objects.
   * @return List of {@link SimplePolicy} objects.
   */
  @XmlElementWrapper(name = "policies")
  @XmlElement(name = "policy")
  @XmlJavaTypeAdapter(SimplePolicyAdapter.class)
  public List<SimplePolicy> getPolicies()
  {
    return this.policies;
  }

  /**
   * Define a list of {@link SimplePolicy} objects.
   * @param policies List of {@link SimplePolicy} objects.
   */
  public void setPolicies(List<SimplePolicy> policies)
  {
    this.policies = policies;
  }

  /**
   * Obtains status of rejects logging (see {@link #setRejectsLogged(int) setRejectsLogged(int)}).
   * @return Rejects logged policy.
   */
  public int isRejectsLogged()
  {
    // This is the raw mask value, not a flag; use the inbound and outbound checks for single
    // directions.
    return this.rejectsLogged;
  }

  /**
   * This method defines the status of rejects logging as one of the following values:
   * <ul>
   *   <li>0 - No logging</li>
   *   <li>1 - Logging inbound rejects</li>
   *   <li>2 - Logging outbound rejects</li>
   *   <li>3 - Logging rejects for both directions</li>
   * </ul>
   * @param rejectsLogged Rejects logged policy.
   */
  public void setRejectsLogged(int rejectsLogged)
  {
    // Stored as given with no range check. Bits above 0x02 are kept but ignored by both direction
    // checks, so 4 reads as neither direction.
    this.rejectsLogged = rejectsLogged;
  }

  /**
   * Method to determine if inbound rejects are to be logged.
   * @return True if inbound rejects is to be logged.
   * @see #isRejectsLogged() isRejectsLogged()
   * @see #setRejectsLogged(int) setRejectsLogged(int)
   */
  public boolean isRejectsLoggedInbound()
  {
    // Tests bit 0x01 only: 1 and 3 give true, 0 and 2 give false.
    return ((this.rejectsLogged & 0x01) == 0x01);
  }

  /**
   * Method to determine if outbound rejects are to be logged.
   * @return True if outbound rejects is to be logged.
   * @see #isRejectsLogged() isRejectsLogged()
   * @see #setRejectsLogged(int) setRejectsLogged(int)
   */
  public boolean isRejectsLoggedOutbound()
  {
    // Tests bit 0x02 only: 2 and 3 give true, 0 and 1 give false.
    return ((this.rejectsLogged & 0x02) == 0x02);
  }

  /**
   * Obtains status of whether connections should be tracked.
   * @return True if connections are to be tracked.
   */
  public boolean isConnectionsTracked()
  {
    return this.connectionsTracked;
  }

  /**
   * Defines whether to track connections.
   * @param connectionsTracked True if connections are to be tracked.
   */
  public void setConnectionsTracked(boolean connectionsTracked)
  {
    this.connectionsTracked = connectionsTracked;
  }

  /**
   * Obtains status indicator of whether policies should be actively populated or not.
   * @return True if the policy should be actively populated.
   */
  public boolean isPolicyActive()
  {
    return this.policyActive;
  }

  /**
   * Defines the status indicator of whether policies should be actively populated or not.
   * @param policyActive True if the policy should be actively populated.
   */
  public void setPolicyActive(boolean policyActive)
  {
    this.policyActive = policyActive;
  }
  
  /**
   * Is replay protection enabled for the {@link com.bellator.identity.common.enforcement.Enforcer Enforcer}
   * @return True if replay protection is enabled.
   */
  public boolean isReplayProtection()
  {
    return replayProtection;
  }

  /**
   * Sets whether the enforcer should enable replay protection
   * @param replayProtection True if the enforcer should use replay protection
   */
  public void setReplayProtection(boolean replayProtection)
  {
    this.replayProtection = replayProtection;
  }

  /**
   * Does the {@link com.bellator.identity.common.enforcement.Enforcer Enforcer}
   * need to check for the health of the node as part of the policy decision process.
   * @return True if health is needed for policy enforcement.
   */
  public boolean isCheckHealth()
  {
    return checkHealth;
  }

  /**
   * Set to true if the enforcer needs to use node health status as part of
   * the policy decision process.
   * @param checkHealth True if health is needed for policy enforcement.
   */
  public void setCheckHealth(boolean checkHealth)
  {
    this.checkHealth = checkHealth;
  }
  
  /**
   * Obtains inline indicator.
   * @return True if the enforcer is to be run as inline.
   * @see #setInline(boolean) setInline(boolean)
   */
  public boolean isInline()
  {
    return this.inline;
  }

  /**
   * Set to true if the enforcer is run as inline.
   * @param inline True if the enforcer is to be run as inline.
   */
  public void setInline(boolean inline)
  {
    this.inline = inline;
  }

  /**
   * Obtains the {@link SimpleApplication}s held by the descriptor.
   * @return The {@link SimpleApplication}s held by the descriptor.
   */
  @XmlElementWrapper(name = "applications")
  @XmlElement(name = "application")
  @XmlJavaTypeAdapter(SimpleApplicationAdapter.class)
  public List<SimpleApplication> getApplications()
  {
    return applications;
  }

  /**
   * Defines the list of {@link SimpleApplication}s held by the descriptor.
   * @param applications The list of {@link SimpleApplication}s held by the descriptor.
   */
  public void setApplications(List<SimpleApplication> applications)
  {
    this.applications = applications;
  }

  /**
   * Obtains the {@link SimpleDomainMember}s held by the descriptor.
   * @return The {@link SimpleDomainMember}s held by the descriptor.
   */
  @XmlElementWrapper(name = "identities")
  @XmlElement(name = "identity")
  @XmlJavaTypeAdapter(SimpleDomainMemberAdapter.class)
  public List<SimpleDomainMember> getDomainMembers()
  {
    // The XML names are identities and identity, not the property name domainMembers.
    return domainMembers;
  }

  /**
   * Defines the list of {@link SimpleDomainMember}s held by the descriptor.
   * @param domainMembers The list of {@link SimpleDomainMember}s held by the descriptor.
   */
  public void setDomainMembers(List<SimpleDomainMember> domainMembers)
  {
    this.domainMembers = domainMembers;
  }

  /**
   * Obtains the policy nodes held by the descriptor.
   * @return The policy nodes held by the descriptor.
   */
  @XmlElementWrapper(name = "policyNodes")
  @XmlElement(name = "policyNode")
  @XmlJavaTypeAdapter(SimplePolicyNodeAdapter.class)
  public List<SimplePolicyNode> getPolicyNodes()
  {
    // Each node is marshalled through SimplePolicyNodeAdapter under policyNodes/policyNode.
    return policyNodes;
  }

  /**
   * Defines the list of policy nodes held by the descriptor.
   * @param policyNodes The list of policy nodes held by the descriptor.
   */
  public void setPolicyNodes(List<SimplePolicyNode> policyNodes)
  {
    this.policyNodes = policyNodes;
  }

  /**
   * Obtains the time windows held by the descriptor.
   * @return The time windows held by the descriptor.
   */
  @XmlElementWrapper(name = "timeWindows")
  @XmlElement(name = "timeWindow")
  @XmlJavaTypeAdapter(SimpleTimeWindowAdapter.class)
  public List<SimpleTimeWindow> getTimeWindows()
  {
    return this.timeWindows;
  }

  /**
   * Defines the list of time windows held by the descriptor.
   * @param timeWindows The list of time windows held by the descriptor.
   */
  public void setTimeWindows(List<SimpleTimeWindow> timeWindows)
  {
    this.timeWindows = timeWindows;
  }
  
  /**
   * Obtains the service levels held by the descriptor.
   * @return The service levels held by the descriptor.
   */
  @XmlElementWrapper(name = "serviceLevels")
  @XmlElement(name = "serviceLevel")
  @XmlJavaTypeAdapter(SimpleServiceLevelAdapter.class)
  public List<SimpleServiceLevel> getServiceLevels()
  {
    // Uses SimpleServiceLevel items and SimpleServiceLevelAdapter. ServiceLevelContainer uses
    // ServiceLevel and ServiceLevelAdapter.
    return this.serviceLevels;
  }

  /**
   * Defines the list of service levels held by the descriptor.
   * @param serviceLevels The list of service levels held by the descriptor.
   */
  public void setServiceLevels(List<SimpleServiceLevel> serviceLevels)
  {
    this.serviceLevels = serviceLevels;
  }
  
}
