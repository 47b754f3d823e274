/*
 * Extends the protocol data object with two flags, allowed and loggingOn, and carries them through
 * copying, equality and hashing on top of what DefaultProtocol does.
 */
package com.bellator.identity.common.data;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "EnforcedProtocolType")
public class DefaultEnforcedProtocol extends DefaultProtocol implements
		EnforcedProtocol {

	private boolean allowed;
	private boolean loggingOn;

	public DefaultEnforcedProtocol() {
	}

	public DefaultEnforcedProtocol(Protocol protocol) {
		setValues(protocol);
	}

	public void setValues(DataObject obj, boolean resetOwnedObjects) {
		super.setValues(obj, resetOwnedObjects);

		// A source that is only a Protocol leaves both flags as they were, which is false on a
		// freshly built object.
		if (obj instanceof EnforcedProtocol) {
			EnforcedProtocol protocol = (EnforcedProtocol) obj;
			setAllowed(protocol.isAllowed());
			setLoggingOn(protocol.isLoggingOn());
		}
	}

	@Override
	public boolean isAllowed() {
		return allowed;
	}

	@Override
	public void setAllowed(boolean allowed) {
		this.allowed = allowed;
	}

	@Override
	public boolean isLoggingOn() {
		return loggingOn;
	}

	public void setLoggingOn(boolean loggingOn) {
		this.loggingOn = loggingOn;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof EnforcedProtocol)) {
			return false;
		} else {
			EnforcedProtocol proto = (EnforcedProtocol) obj;
			return super.equals(obj) && isAllowed() == proto.isAllowed()
					&& isLoggingOn() == proto.isLoggingOn();
		}
	}

	@Override
	public int hashCode() {
		// Each flag XORs in a different constant for true and for false, so both states change the
		// hash.
		return super.hashCode() ^ (isAllowed() ? 235654 : 25235)
				^ (isLoggingOn() ? 8904 : 23457);
	}
}
