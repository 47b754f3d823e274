/*
 * Carries the settings for a policy enforcer: lists of policy nodes, identities, applications,
 * policies, accepted and dropped protocols and time windows, plus a reject-logging bitmask and
 * several on/off switches. JAXB maps it to PolicyEnforcerDescriptorType and writes each list
 * inside its own wrapper element. Most lists convert their entries through a type adapter, while
 * applications are read as any element. A copy constructor fills one descriptor from another field
 * by field, and the lists are shared rather than duplicated.
 */
package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.DomainMemberAdapter;
import com.bellator.identity.common.data.jaxb.adapters.EnforcedProtocolAdapter;
import com.bellator.identity.common.data.jaxb.adapters.PolicyNodeAdapter;
import com.bellator.identity.common.data.jaxb.adapters.SimplePolicyAdapter;
import com.bellator.identity.common.data.jaxb.adapters.TimeWindowAdapter;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType(name = "PolicyEnforcerDescriptorType")

public class PolicyEnforcerDescriptor implements Serializable {
	private List<PolicyNode> policyNodes;
	private List<DomainMember> domainMembers;
	private List<Application> applications;
	private List<SimplePolicy> policies;
	private List<EnforcedProtocol> acceptProtocols;
	private List<EnforcedProtocol> dropProtocols;
	private List<TimeWindow> timeWindows;
	/**
	 * Bitmask read by isRejectsLoggedInbound and isRejectsLoggedOutbound; other bits are stored
	 * but not read in this class.
	 */
	private int rejectsLogged;
	private boolean connectionsTracked;
	private boolean policyActive;
	private boolean replayProtection;
	private boolean checkHealth;
	private boolean inline;
	
	public PolicyEnforcerDescriptor() {
		
	}
	
	/**
	 * A null argument leaves every field at its default: null lists, a zero mask and false flags.
	 * Lists come straight from the other descriptor's getters, which return the fields themselves,
	 * so both objects hold the same list instances.
	 */
	public PolicyEnforcerDescriptor(PolicyEnforcerDescriptor other) {
		this();
		if (other!=null) {
			policyNodes = other.getPolicyNodes();
			domainMembers = other.getDomainMembers();
			applications = other.getApplications();
			policies = other.getPolicies();
			acceptProtocols = other.getAcceptProtocols();
			dropProtocols = other.getDropProtocols();
			timeWindows = other.getTimeWindows();
			rejectsLogged = other.isRejectsLogged();
			connectionsTracked = other.isConnectionsTracked();
			policyActive = other.isPolicyActive();
			replayProtection = other.isReplayProtection();
			checkHealth = other.isCheckHealth();
			inline = other.isInline();
		}
	}
	
	
	
	/**
	 * Accepted and dropped protocols share the protocol element name and adapter, so only the
	 * wrapper element tells them apart in XML.
	 */
	@XmlElementWrapper(name = "acceptProtocols")
	@XmlElement(name = "protocol")
	@XmlJavaTypeAdapter(EnforcedProtocolAdapter.class)
	public List<EnforcedProtocol> getAcceptProtocols() {
		return acceptProtocols;
	}
	public void setAcceptProtocols(List<EnforcedProtocol> acceptProtocols) {
		this.acceptProtocols = acceptProtocols;
	}
	@XmlElementWrapper(name = "dropProtocols")
	@XmlElement(name = "protocol")
	@XmlJavaTypeAdapter(EnforcedProtocolAdapter.class)
	public List<EnforcedProtocol> getDropProtocols() {
		return dropProtocols;
	}
	public void setDropProtocols(List<EnforcedProtocol> dropProtocols) {
		this.dropProtocols = dropProtocols;
	}
	@XmlElementWrapper(name = "policies")
	@XmlElement(name = "policy")
	@XmlJavaTypeAdapter(SimplePolicyAdapter.class)
	public List<SimplePolicy> getPolicies() {
		return policies;
	}
	public void setPolicies(List<SimplePolicy> policies) {
		this.policies = policies;
	}
	/**
	 * Returns the raw mask, not a boolean. For example, 3 means inbound and outbound rejects are
	 * both logged, 2 means only outbound, and 0 means none.
	 */
	public int isRejectsLogged() {
		return rejectsLogged;
	}
	public void setRejectsLogged(int rejectsLogged) {
		this.rejectsLogged = rejectsLogged;
	}

	// bit 1: inbound rejects are logged
	public boolean isRejectsLoggedInbound() {
		// With rejectsLogged = 5, 5 & 1 is 1, so inbound logging is on.
		return ((rejectsLogged & 1) == 1);
	}
	
	// bit 2: outbound rejects are logged
	public boolean isRejectsLoggedOutbound() {
		// With rejectsLogged = 5, 5 & 2 is 0, so outbound logging is off even though the mask is
		// nonzero.
		return ((rejectsLogged & 2) == 2);
	}
	
	public boolean isConnectionsTracked() {
		return connectionsTracked;
	}
	public void setConnectionsTracked(boolean connectionsTracked) {
		this.connectionsTracked = connectionsTracked;
	}
	public boolean isPolicyActive() {
		return policyActive;
	}
	public void setPolicyActive(boolean policyActive) {
		this.policyActive = policyActive;
	}

	public boolean isReplayProtection() {
		return replayProtection;
	}

	public void setReplayProtection(boolean replayProtection) {
		this.replayProtection = replayProtection;
	}

	public boolean isCheckHealth() {
		return checkHealth;
	}

	public void setCheckHealth(boolean checkHealth) {
		this.checkHealth = checkHealth;
	}

	public boolean isInline() {
		return inline;
	}

	public void setInline(boolean inline) {
		this.inline = inline;
	}
	
	/**
	 * Uses lax any-element mapping instead of an adapter. A child of the applications wrapper
	 * whose element name matches a class known to the JAXB context is unmarshalled into that
	 * class; any other child is kept as a DOM element.
	 */
	@XmlElementWrapper(name = "applications")
	@XmlAnyElement(lax = true)
	public List<Application> getApplications() {
		return applications;
	}
	public void setApplications(List<Application> applications) {
		this.applications = applications;
	}
	
	/**
	 * The Java property is domainMembers, but the XML names are identities and identity, so
	 * renaming either side changes the wire format.
	 */
	@XmlElementWrapper(name = "identities")
	@XmlElement(name = "identity")
	@XmlJavaTypeAdapter(DomainMemberAdapter.class)
	public List<DomainMember> getDomainMembers() {
		return domainMembers;
	}
	public void setDomainMembers(List<DomainMember> domainMembers) {
		this.domainMembers = domainMembers;
	}
	@XmlElementWrapper(name = "policyNodes")
	@XmlElement(name = "policyNode")
	@XmlJavaTypeAdapter(PolicyNodeAdapter.class)
	public List<PolicyNode> getPolicyNodes() {
		return policyNodes;
	}
	public void setPolicyNodes(List<PolicyNode> policyNodes) {
		this.policyNodes = policyNodes;
	}
	@XmlElementWrapper(name = "timeWindows")
	@XmlElement(name = "timeWindow")
	@XmlJavaTypeAdapter(TimeWindowAdapter.class)
	public List<TimeWindow> getTimeWindows() {
		return timeWindows;
	}
	public void setTimeWindows(List<TimeWindow> timeWindows) {
		this.timeWindows = timeWindows;
	}

}
