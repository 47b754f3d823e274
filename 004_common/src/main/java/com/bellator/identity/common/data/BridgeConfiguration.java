/*
 * Holds a bridge's settings as a serializable, cloneable bean with an XML type name: a spanning
 * tree flag, timing values, MTU, priority, an on/off state, and link speed and duplex for each
 * side. Setters carry annotations that pair them with the console variable names held in the
 * string constants. The speed and duplex choice lists each start with the no-link entry. equals
 * compares the nine bridge values only, so link speed, duplex and the per-side MTU fields play no
 * part in comparing two instances.
 */
package com.bellator.identity.common.data;

import com.bellator.identity.common.data.annotations.ConsoleCommand;
import com.bellator.identity.common.data.annotations.ConsoleVariable;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "BridgeConfigurationType")
public class BridgeConfiguration implements Serializable, Cloneable {

	/**
	 * Console variable names: setters below cite these constants in their annotations, so changing
	 * a value changes the name the setter is bound to.
	 */
	public static final String SETEXTERNALSPEED = "SETEXTERNALSPEED";
	public static final String SETEXTERNALDUPLEX = "SETEXTERNALDUPLEX";
	public static final String SETEXTERNALMTU = "SETEXTERNALMTU";
	public static final String SETINTERNALSPEED = "SETINTERNALSPEED1";
	public static final String SETINTERNALDUPLEX = "SETINTERNALDUPLEX1";
	public static final String SETINTERNALMTU = "SETINTERNALMTU";
	public static final String BRPRIORITY = "BRPRIORITY";
	public static final String BRMTU = "BRMTU";
	public static final String BRAGING = "BRAGING";
	public static final String BRFORWARD = "BRFORWARD";
	public static final String BRHELLOTIME = "BRHELLOTIME";
	public static final String BRMAXAGE = "BRMAXAGE";
	public static final String BRSTP = "BRSTP";
	public static final String BRONOFF = "BRONOFF";
	/**
	 * Label used as the first entry of every speed and duplex choice list.
	 */
	public static final String NO_LINK = "no link";
	
	private boolean stpEnabled;
	private int bridgeAgeingTime;
	private int bridgeForwardingDelayTime;
	private int bridgeGcInterval;
	private int bridgeHelloTime;
	private int bridgeMaximumMessageAge;
	private int bridgeMtu;
	private int bridgePriority;
	private boolean bridgeOn;

	/**
	 * Object.clone gives a shallow copy, so the clone shares the choice arrays and the speed and
	 * duplex strings with this instance, while ints and booleans are copied by value.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	@SuppressWarnings("SimplifiableIfStatement")
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// instanceof is false for null, so equals(null) returns false.
		if (!(obj instanceof BridgeConfiguration)) {
			return false;
		}

		BridgeConfiguration bc = (BridgeConfiguration) obj;
		return (getAgeingTime() == bc.getAgeingTime()) && (getForwardingDelayTime() == bc.getForwardingDelayTime())
				&& (getGarbageCollectionIntervalTime() == bc.getGarbageCollectionIntervalTime())
				&& (getHelloTime() == bc.getHelloTime()) && (getMaximumMessageAge() == bc.getMaximumMessageAge())
				&& (getMtu() == bc.getMtu()) && (getPriority() == bc.getPriority()) && (isStpEnabled() == bc.isStpEnabled())
				&& (isBridgeOn() == bc.isBridgeOn());
	}

	@Override
	public String toString() {
		return "BridgeConfiguration: Ageing time: " + getAgeingTime() + ", Fowarding delay time: "
				+ getForwardingDelayTime() + ", GC inteval: " + getGarbageCollectionIntervalTime() + ", Hello time: "
				+ getHelloTime() + ", MTU: " + getMtu() + ", Priority: " + getPriority() + ", STP enabled: "
				+ isStpEnabled() + ", Bridge on: " + isBridgeOn();
	}

	@Override
	public int hashCode() {
		// XORs the int values, then one of two fixed numbers chosen by the STP flag. bridgeOn is
		// left out, which still keeps the hashes of equal objects equal. Equal values cancel under
		// XOR: an ageing time of 15 and a forwarding delay of 15 give 15 ^ 15 = 0, the same as
		// both being 0.
		return getAgeingTime() ^ getForwardingDelayTime() ^ getGarbageCollectionIntervalTime() ^ getHelloTime()
				^ getMaximumMessageAge() ^ getMtu() ^ getPriority() ^ (isStpEnabled() ? 2252 : 23255);
	}

	public int getGarbageCollectionIntervalTime() {
		return bridgeGcInterval;
	}

	/**
	 * No console variable is bound to the GC interval, though equals and hashCode both use it.
	 */
	public void setGarbageCollectionIntervalTime(int bridgeGcInterval) {
		this.bridgeGcInterval = bridgeGcInterval;
	}

	/**
	 * The getters return these arrays themselves, so a caller's change to an entry shows up in
	 * every later call on this instance.
	 */
	private String[] internalSpeeds = new String[] { NO_LINK, "auto", "10", "100", "1000"};
	private String[] externalSpeeds = new String[] { NO_LINK, "auto", "10", "100", "1000"};

	public String[] getInternalSpeeds() {
		return internalSpeeds;
	}

	public String[] getExternalSpeeds()
	{
		return externalSpeeds;
	}

	private String[] externalDuplexes = new String[] { NO_LINK, "half", "full", "auto" };
	private String[] internalDuplexes = new String[] { NO_LINK, "half", "full", "auto" };

	public String[] getExternalDuplexes()
	{
		return externalDuplexes;
	}

	public String[] getInternalDuplexes()
	{
		return internalDuplexes;
	}

	public int getAgeingTime() {
		return bridgeAgeingTime;
	}

	/**
	 * The annotation binds this setter to console variable BRAGING, read as an int. No range check
	 * is made, so any int, negative included, is stored.
	 */
	@ConsoleVariable(variableName = BRAGING, type = "int")
	public void setAgeingTime(int bridgeAgeingTime) {
		this.bridgeAgeingTime = bridgeAgeingTime;
	}

	public int getForwardingDelayTime() {
		return bridgeForwardingDelayTime;
	}

	@ConsoleVariable(variableName = BRFORWARD, type = "int")
	public void setForwardingDelayTime(int bridgeFwdDelayTime) {
		this.bridgeForwardingDelayTime = bridgeFwdDelayTime;
	}

	public int getHelloTime() {
		return bridgeHelloTime;
	}

	@ConsoleVariable(variableName = BRHELLOTIME, type = "int")
	public void setHelloTime(int bridgeHelloTime) {
		this.bridgeHelloTime = bridgeHelloTime;
	}

	public int getMtu() {
		return bridgeMtu;
	}

	@ConsoleVariable(variableName = BRMTU, type = "int")
	public void setMtu(int bridgeMtu) {
		this.bridgeMtu = bridgeMtu;
	}

	public boolean isStpEnabled() {
		return stpEnabled;
	}

	/**
	 * Console variable BRSTP is read as a boolean here, as BRONOFF is below.
	 */
	@ConsoleVariable(variableName = BRSTP, type = "boolean")
	public void setStpEnabled(boolean stpEnabled) {
		this.stpEnabled = stpEnabled;
	}

	public int getMaximumMessageAge() {
		return bridgeMaximumMessageAge;
	}

	@ConsoleVariable(variableName = BRMAXAGE, type = "int")
	public void setMaximumMessageAge(int bridgeMaxMsgAge) {
		bridgeMaximumMessageAge = bridgeMaxMsgAge;
	}

	public int getPriority() {
		return bridgePriority;
	}

	@ConsoleVariable(variableName = BRPRIORITY, type = "int")
	public void setPriority(int bridgePriority) {
		this.bridgePriority = bridgePriority;
	}

	public boolean isBridgeOn() {
		return bridgeOn;
	}

	@ConsoleVariable(variableName = BRONOFF, type = "boolean")
	public void setBridgeOn(boolean bridgeOn) {
		this.bridgeOn = bridgeOn;
	}

	/**
	 * Speeds stay null until set, and the setters store any string without checking it against the
	 * choice lists.
	 */
	private String internalSpeed = null;
	private String externalSpeed = null;

	public String getInternalSpeed()
	{
		return internalSpeed;
	}

	@ConsoleVariable(variableName = SETINTERNALSPEED, type = "link-status")
	public void setInternalSpeed(String internalSpeed)
	{
		this.internalSpeed = internalSpeed;
	}

	public String getExternalSpeed()
	{
		return externalSpeed;
	}

	@ConsoleVariable(variableName = SETEXTERNALSPEED, type = "link-status")
	public void setExternalSpeed(String externalSpeed)
	{
		this.externalSpeed = externalSpeed;
	}

	/**
	 * Null until set; a side that was never configured therefore reads as null, which differs from
	 * the NO_LINK entry.
	 */
	private String externalDuplex = null;
	private String internalDuplex = null;

	@ConsoleCommand(writeCommand = "set external duplex", type = "link-status")
	public String getExternalDuplex()
	{
		return externalDuplex;
	}

	public void setExternalDuplex(String externalDuplex)
	{
		this.externalDuplex = externalDuplex;
	}

	public String getInternalDuplex()
	{
		return internalDuplex;
	}

	@ConsoleVariable(variableName = SETINTERNALDUPLEX, type = "string")
	public void setInternalDuplex(String internalDuplex)
	{
		this.internalDuplex = internalDuplex;
	}

	private int externalMtu;

	public int getExternalMtu() {
		return bridgeMtu;
	}

	public void setExternalMtu(int externalMtu)
	{
		this.externalMtu = externalMtu;
	}

	private int internalMtu;

	public int getInternalMtu()
	{
		return bridgeMtu;
	}

	public void setInternalMtu(int internalMtu)
	{
		this.internalMtu = internalMtu;
	}

}
