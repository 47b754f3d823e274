package com.bellator.identity.common.data;

/**
 * An object that has a priority.
 */
public interface Prioritizable {

	int getPriority();
}
