package com.bellator.identity.common.data;

/**
 * Marker interface indicating that an object can be put into a group.
 *
 */
public interface Groupable
{
}
