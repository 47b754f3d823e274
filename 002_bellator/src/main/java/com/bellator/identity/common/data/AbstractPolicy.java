/*
 * A firewall-style policy rule with these criteria: trusted network, source and destination nodes,
 * source and target applications, user and time window. Each criterion except the trusted network
 * has a matching "not" flag. The rule also holds a service level, a charge plan and integer
 * settings such as action, logging, direction, identified, required health level and rule order.
 * JAXB annotations map the polymorphic node and user properties to concrete element types.
 * setValues copies the auditable state through the superclass and then deep-clones the policy
 * fields through setLocalValues. equals, hashCode and the audit message values are built from the
 * same criteria. The trusted network appears only in copying and in the audit message.
 */
package com.bellator.identity.common.data;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.ObjectUtil;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * A partially implemented policy object.
 */
@XmlType(name = "AbstractPolicyType")
public class AbstractPolicy extends AbstractAuditableDataObject implements HealthLevelAware {

	/**
	 * Logger used when cloning fails in setLocalValues; it is transient, so Java serialization
	 * leaves it out.
	 */
	protected transient LoggingObject log;
	
	/**
	 * Copied by setLocalValues and named in the audit message, but compared by neither equals nor
	 * hashCode.
	 */
	private TrustedNetwork tn;
	private PolicyNode src;
	/**
	 * Each not* flag pairs with the criterion declared just before it. It is copied, compared and
	 * hashed, and it shows as a "not " prefix in the audit message.
	 */
	private boolean notSource;
	private PolicyNode dest;
	private boolean notDestination;
	private Application app;
	private boolean notApplication;
	private DomainMember user;
	private boolean notUser;
	private Application srcApp;
	private boolean notSourceApplication;
	private int requiredHealthLevel;
	/**
	 * Defaults: direction 0, identified 2, action 0 and logging 2. In the audit message an action
	 * of 0 prints as accept and any other value as reject.
	 */
	private int direction = 0;
	private TimeWindow timeWindow;
	private boolean notTimeWindow;
	private int identified = 2;
	private int action = 0;
	private ServiceLevel serviceLevel;
	private ChargePlan chargePlan;
	private int ruleOrder;
	private int logging = 2;
	
	/**
	 * Get the trusted network.
	 * 
	 * @return the trusted network
	 */
	@XmlAnyElement(lax = true)
	public TrustedNetwork getTrustedNetwork() {

		// The getter carries a lax wildcard mapping, so when unmarshalling, JAXB binds any root
		// element it knows here and keeps an unknown one as DOM.
		return tn;
	
	}

	/**
	 * Set the trusted network.
	 * 
	 * @param tn the trusted network
	 */
	public void setTrustedNetwork(TrustedNetwork tn) {

		this.tn = tn;
	
	}
	
	/**
	 * Get the source node.
	 * 
	 * @return the source node
	 */
	@XmlElements( {
		// The source is mapped to exactly these four node classes, and JAXB picks the element from
		// the node's runtime class.
		@XmlElement(type = DefaultNode.class),
		@XmlElement(type = DefaultNodeGroup.class),
		@XmlElement(type = DefaultNetwork.class),
		@XmlElement(type = DefaultGateway.class) } )
	public PolicyNode getSource() {

		return src;
	
	}

	/**
	 * Set the source node.
	 * 
	 * @param src the source node
	 */
	public void setSource(PolicyNode src) {

		this.src = src;
	
	}

	/**
	 * Get the source application.
	 * 
	 * @return the source application
	 */
	@XmlAnyElement(lax = true)
	public Application getSourceApplication() {

		return srcApp;
	
	}

	/**
	 * Set the source application.
	 * 
	 * @param src the source application
	 */
	public void setSourceApplication(Application src) {

		this.srcApp = src;
	
	}

	/**
	 * Get the destination node.
	 * 
	 * @return the destination node
	 */
	@XmlElements( {
		@XmlElement(type = DefaultNode.class),
		@XmlElement(type = DefaultNodeGroup.class),
		@XmlElement(type = DefaultNetwork.class),
		@XmlElement(type = DefaultGateway.class) } )
	public PolicyNode getDestination() {

		return dest;
	
	}

	/**
	 * Set the destination node.
	 * 
	 * @param dest the destination node
	 */
	public void setDestination(PolicyNode dest) {

		this.dest = dest;
	
	}

	/**
	 * Get the application.
	 * 
	 * @return the application
	 */
	@XmlAnyElement(lax = true)
	public Application getApplication() {

		return app;
	
	}

	/**
	 * Set the application.
	 * 
	 * @param app the application
	 */
	public void setApplication(Application app) {

		this.app = app;
	
	}

	/**
	 * Get the user.
	 * 
	 * @return the user
	 */
	@XmlElements( {
		// The user property is mapped to DefaultUser or DefaultGroup elements.
		@XmlElement(type = DefaultUser.class),
		@XmlElement(type = DefaultGroup.class) } )
	public DomainMember getUser() {

		return user;
	
	}

	/**
	 * Set the user.
	 * 
	 * @param user the user
	 */
	public void setUser(DomainMember user) {

		this.user = user;
	
	}

	/**
	 * Get the action.
	 * 
	 * @return the action
	 */
	public int getAction() {

		return action;
	
	}
	
	/**
	 * Set the action.
	 * 
	 * @param action the action
	 */
	public void setAction(int action) {

		this.action = action;
	
	}
	
	@Override
	public int getRequiredHealthLevel() {
		
		return this.requiredHealthLevel;
	
	}
	
	public void setRequiredHealthLevel(int healthLevel) {
		
		this.requiredHealthLevel = healthLevel;
	
	}

	public int getDirection() {
		
		return direction;
	
	}
	
	public void setDirection(int direction) {
		
		this.direction = direction;
	
	}

	public TimeWindow getTimeWindow() {
		
		return timeWindow;
	
	}
	
	public void setTimeWindow(TimeWindow timeWindow) {
		
		this.timeWindow = timeWindow;
	
	}
	
	public int getIdentified() {
		
		return identified;
	
	}
	
	public void setIdentified(int identified) {
		
		this.identified = identified;
	
	}

	public ServiceLevel getServiceLevel() {
	
		return serviceLevel;
	
	}
	
	public void setServiceLevel(ServiceLevel serviceLevel) {
	
		this.serviceLevel = serviceLevel;
	
	}

	public ChargePlan getChargePlan() {

		return chargePlan;

	}

	public void setChargePlan(ChargePlan chargePlan) {

		this.chargePlan = chargePlan;

	}

	public int getRuleOrder() {
		return this.ruleOrder;
	}
	
	public void setRuleOrder(int order) {
		this.ruleOrder = order;
	}

	public int getLogging() {
		
		return logging;
	
	}

	public void setLogging(int logging) {
		
		this.logging = logging;
	
	}

	public boolean isNotSource() {
		return notSource;
	}

	public void setNotSource(boolean notSource) {
		this.notSource = notSource;
	}

	public boolean isNotDestination() {
		return notDestination;
	}

	public void setNotDestination(boolean notDestination) {
		this.notDestination = notDestination;
	}

	public boolean isNotApplication() {
		return notApplication;
	}

	public void setNotApplication(boolean notApplication) {
		this.notApplication = notApplication;
	}

	public boolean isNotUser() {
		return notUser;
	}

	public void setNotUser(boolean notUser) {
		this.notUser = notUser;
	}

	public boolean isNotSourceApplication() {
		return notSourceApplication;
	}

	public void setNotSourceApplication(boolean notSourceApplication) {
		this.notSourceApplication = notSourceApplication;
	}

	public boolean isNotTimeWindow() {
		return notTimeWindow;
	}

	public void setNotTimeWindow(boolean notTimeWindow) {
		this.notTimeWindow = notTimeWindow;
	}
	
	@Override
	public void setValues(DataObject data, boolean resetOwnedObjects) {
		
		// The superclass and audit state are copied first, then the policy's own fields with
		// cloning on, so the result shares no criterion objects with data.
		super.setValues(data, resetOwnedObjects);
		
		setLocalValues(data, true);
		
	}
	
	/**
	 * Set properties for this object from the given object. If <code>true</code>, clone
	 * objects on set(not foreign refs).
	 * 
	 * @param data data object to set values from
	 * @param clone <code>true</code> to clone non-foreign refs; <code>false</code> to just set them
	 */
	public void setLocalValues(DataObject data, boolean clone) {
		
		// A source that is not an AbstractPolicy is ignored here, though the superclass may
		// already have copied from it.
		if (data instanceof AbstractPolicy) {
			
			AbstractPolicy p = (AbstractPolicy)data;
			
			if (clone) {
				
				// Each non-null reference is cloned and a null stays null. If a clone throws
				// CloneNotSupportedException, the fields after the failing one keep their old
				// values, while the flags and numbers below are still copied.
				try {
					
					setTrustedNetwork(p.getTrustedNetwork() != null ? 
							(TrustedNetwork)p.getTrustedNetwork().clone() : null);
					setSource(p.getSource() != null ? (PolicyNode)p.getSource().clone() : null);
					setSourceApplication(p.getSourceApplication() != null ? 
							(Application)p.getSourceApplication().clone() : null);
					setDestination(p.getDestination() != null ? 
							(PolicyNode)p.getDestination().clone() : null);
					setApplication(p.getApplication() != null ? 
							(Application)p.getApplication().clone() : null);
					setUser(p.getUser() != null ? (DomainMember)p.getUser().clone() : null);
					setTimeWindow(p.getTimeWindow() != null ? 
							(TimeWindow)p.getTimeWindow().clone() : null);
					setServiceLevel(p.getServiceLevel() != null ? 
							(ServiceLevel)p.getServiceLevel().clone() : null);
					setChargePlan(p.getChargePlan() != null ? 
							(ChargePlan)p.getChargePlan().clone() : null);
					
				} catch (CloneNotSupportedException e) {
					
					log.error("Error", e);
					
				}
				
			} else {
				
				// Without cloning, this policy and data share the same criterion instances, so a
				// change made through one shows in the other.
				setTrustedNetwork(p.getTrustedNetwork());
				setSource(p.getSource());
				setSourceApplication(p.getSourceApplication());
				setDestination(p.getDestination());
				setApplication(p.getApplication());
				setUser(p.getUser());
				setTimeWindow(p.getTimeWindow());
				setServiceLevel(p.getServiceLevel());
				setChargePlan(p.getChargePlan());
				
			}
			
			// Flags and numeric settings are copied the same way in both modes.
			setNotSource(p.isNotSource());
			setNotSourceApplication(p.isNotSourceApplication());
			setNotDestination(p.isNotDestination());
			setNotApplication(p.isNotApplication());
			setNotUser(p.isNotUser());
			setNotTimeWindow(p.isNotTimeWindow());
			setAction(p.getAction());
			setLogging(p.getLogging());
			setRequiredHealthLevel(p.getRequiredHealthLevel());
			setDirection(p.getDirection());
			setIdentified(p.getIdentified());
			setRuleOrder(p.getRuleOrder());
			
		}
		
	}
		
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		
		if (this == obj) {
			
			return true;
			
		}
		
		// Unlike the superclass check against an interface, this needs an AbstractPolicy. The
		// comparison starts with the audit fields through super.equals.
		if (!(obj instanceof AbstractPolicy)) {
			
			return false;
			
		}
		
		AbstractPolicy policy = (AbstractPolicy)obj;
		
		return super.equals(policy) &&
			ObjectUtil.equals(getSource(), policy.getSource()) &&
			(isNotSource() == policy.isNotSource()) &&
			ObjectUtil.equals(getSourceApplication(), policy.getSourceApplication()) &&
			(isNotSourceApplication() == policy.isNotSourceApplication()) &&
			ObjectUtil.equals(getDestination(), policy.getDestination()) &&
			(isNotDestination() == policy.isNotDestination()) &&
			ObjectUtil.equals(getApplication(), policy.getApplication()) &&
			(isNotApplication() == policy.isNotApplication()) &&
			ObjectUtil.equals(getUser(), policy.getUser()) &&
			(isNotUser() == policy.isNotUser()) &&
			getAction() == policy.getAction() &&
			getLogging() == policy.getLogging() &&
			getRequiredHealthLevel() == policy.getRequiredHealthLevel() &&
			getDirection() == policy.getDirection() &&
			ObjectUtil.equals(getTimeWindow(), policy.getTimeWindow()) &&
			(isNotTimeWindow() == policy.isNotTimeWindow()) &&
			getIdentified() == policy.getIdentified() &&
			ObjectUtil.equals(getServiceLevel(), policy.getServiceLevel()) &&
			ObjectUtil.equals(getChargePlan(), policy.getChargePlan()) &&
			getRuleOrder() == policy.getRuleOrder();
		
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		
		// Each set not* flag XORs in its own fixed constant, so flipping one flag changes the hash
		// even when its criterion is null. The int settings are XORed in directly, and the trusted
		// network is left out, as it is in equals.
		return super.hashCode() ^ (getSource() != null ? getSource().hashCode() : 0) ^
			(isNotSource() ? 82133 : 0x0) ^
			(getSourceApplication() != null ? getSourceApplication().hashCode() : 0) ^
			(isNotSourceApplication() ? 82144 : 0x0) ^
			(getDestination() != null ? getDestination().hashCode() : 0) ^
			(isNotDestination() ? 82155 : 0x0) ^
			(getApplication() != null ? getApplication().hashCode() : 0) ^
			(isNotApplication() ? 82166 : 0x0) ^
			(getUser() != null ? getUser().hashCode() : 0) ^ (isNotUser() ? 82177 : 0x0) ^
			getAction() ^ getLogging() ^ getRequiredHealthLevel() ^ getDirection() ^
			(getTimeWindow() != null ? getTimeWindow().hashCode() : 0) ^
			(isNotTimeWindow() ? 82188 : 0x0) ^
			getIdentified() ^
			(getServiceLevel() != null ? getServiceLevel().hashCode() : 0) ^
			(getChargePlan() != null ? getChargePlan().hashCode() : 0) ^
			getRuleOrder();
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.bellator.identity.common.data.AbstractAuditableDataObject#getAuditMessageValues()
	 */
	@Override
	protected Object[] getAuditMessageValues() {
		
		// Positional values for this class's audit message. The trusted network must be non-null
		// here because its name is read without a check. A missing source, destination or
		// application shows Strings.ANY_VALUE, and other missing items show Strings.NA_VALUE. For
		// example, notSource true with no source gives "not " followed by ANY_VALUE.
		return new Object[] {
				getAction() == 0 ? "accept" : "reject", // NON-NLS
				getIdentified(),
				getTrustedNetwork().getName(),
				(isNotSource() ? "not " : "") + (getSource() != null ? getSource().getName() : Strings.ANY_VALUE), // NON-NLS
				(isNotDestination() ? "not " : "") + (getDestination() != null ? getDestination().getName() : Strings.ANY_VALUE), // NON-NLS
				(isNotApplication() ? "not " : "") + (getApplication() != null ? getApplication().getName() : Strings.ANY_VALUE), // NON-NLS
				(isNotUser() ? "not " : "") + (getUser() != null ? getUser().getName() : Strings.NA_VALUE), // NON-NLS
				getLogging(),
				getDirection(),
				(isNotTimeWindow() ? "not " : "") + (getTimeWindow() != null ? getTimeWindow().getName() : Strings.NA_VALUE), // NON-NLS
				getServiceLevel() != null ? getServiceLevel().getName() : Strings.NA_VALUE,
				getChargePlan() != null ? getChargePlan().getName() : Strings.NA_VALUE
		};
		
	}
}
