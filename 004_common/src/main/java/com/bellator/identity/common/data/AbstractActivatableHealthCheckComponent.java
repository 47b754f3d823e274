/*
 * Holds a single active flag that can be copied from any Activatable at construction. Equality and
 * hashing depend only on that flag. Two instances of different subclasses are therefore equal
 * whenever both are active or both are inactive.
 */
package com.bellator.identity.common.data;

import javax.xml.bind.annotation.XmlType;

/**
 * Abstract implementation for objects that can be part of a health check but
 * can be activated or deactivated.
 */
@XmlType(name = "ActivatableHealthCheckComponentType")
public abstract class AbstractActivatableHealthCheckComponent implements HealthCheckComponent, Activatable {

	private boolean isActive;

	protected AbstractActivatableHealthCheckComponent() {
		super();
	}

	protected AbstractActivatableHealthCheckComponent(Activatable activatable) {
		super();
		setActive(activatable.isActive());
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (!(obj instanceof AbstractActivatableHealthCheckComponent)) {
			return false;
		}

		return isActive() == ((AbstractActivatableHealthCheckComponent) obj).isActive();
	}

	@Override
	public int hashCode() {
		// Returns one of two fixed values chosen by the flag, which keeps it consistent with
		// equals.
		return isActive() ? 252552 : 92325;
	}

	@Override
	public boolean isActive() {
		return isActive;
	}

	@Override
	public void setActive(boolean active) {
		this.isActive = active;
	}

}
