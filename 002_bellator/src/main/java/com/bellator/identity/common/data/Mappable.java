package com.bellator.identity.common.data;

import java.util.Map;

/**
 * An object that can be written to and filled from a map of named values.
 *
 * @param <T> the type of the map's values
 */
public interface Mappable<T> {

	Map<String, T> toMap();

	void populateFromMap(Map<String, T> map);
}
