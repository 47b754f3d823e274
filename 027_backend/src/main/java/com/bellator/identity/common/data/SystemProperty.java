package com.bellator.identity.common.data;

/**
 * A stored setting: a value under a name within a group.
 */
public interface SystemProperty {

	String getGroup();

	String getName();

	String getValue();
}
