package com.bellator.identity.common.data;

import java.util.Collection;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Top level object in the server object hierarchy. Encapsulates the basic
 * methods needed for all objects.
 */
public abstract class AbstractObject {

	/**
	 * Keyed to the runtime subclass; transient, so reflective equals leaves it out.
	 */
	private transient Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Default constructor.
	 */
	protected AbstractObject() {
		/* Nothing happens in abstract version. */
	}

	/**
	 * Gives implementing classes their {@link Logger}.
	 *
	 * @return slf4j {@code Logger} instance
	 */
	protected Logger getLog() {
		return this.log;
	}

	/**
	 * Generic method to compare two objects for equivalency.
	 *
	 * @param obj
	 *            The other object to test
	 * @return A value indicating if the current instance matches the passed in object
	 */
	@Override
	public boolean equals(Object obj) {
		// Compares every non-static, non-transient field, including those of subclasses.
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	/**
	 * Collection of properties to exclude from hash code calculation.
	 *
	 * @return Collection of properties to exclude
	 */
	protected Collection<String> getHashCodeExcludeFields() {
		// Null means no field is excluded; subclasses return field names to leave out.
		return null;
	}

	/**
	 * Generic method to generate a hash code for the object.
	 *
	 * @return A hash code based on the instance's property values
	 */
	@Override
	public int hashCode() {
		// Fields excluded here still count in equals, so equal objects keep equal hash codes.
		return HashCodeBuilder.reflectionHashCode(this, getHashCodeExcludeFields());
	}

	/**
	 * Generic method for returning a 'human-readable' version of this object.
	 *
	 * @return This object's human-readable format
	 */
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
