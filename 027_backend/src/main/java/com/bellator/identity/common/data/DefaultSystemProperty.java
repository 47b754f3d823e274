/*
 * A mutable SystemProperty: a value under a name within a group. Callers read it through the
 * interface and fill it through the setters this class adds.
 */
package com.bellator.identity.common.data;

/**
 * Default implementation of {@link SystemProperty}.
 */
public class DefaultSystemProperty extends AbstractObject implements SystemProperty {

	private String group;

	private String name;

	private String value;

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
