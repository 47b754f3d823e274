package com.bellator.common.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * A principal that is just its name. Two principals are equal when they are of the same class
 * and have the same name.
 */
public class StringPrincipal implements Principal, Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	/**
	 * @param name the principal's name
	 */
	public StringPrincipal(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass()
				&& (name == null ? ((StringPrincipal) obj).name == null : name.equals(((StringPrincipal) obj).name));
	}

	@Override
	public int hashCode() {
		return name != null ? name.hashCode() : 0;
	}

	@Override
	public String toString() {
		return name;
	}
}
