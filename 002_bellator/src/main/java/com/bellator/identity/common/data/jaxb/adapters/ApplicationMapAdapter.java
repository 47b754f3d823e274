/*
 * Converts between a map of applications keyed by integer id and the DefaultApplication array that
 * JAXB writes, rebuilding the keys from each element's getId() when reading.
 */
package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.Application;
import com.bellator.identity.common.data.DefaultApplication;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class ApplicationMapAdapter extends XmlAdapter<DefaultApplication[], Map<Integer, Application>> {

	@Override
	public Map<Integer, Application> unmarshal(DefaultApplication[] val) throws Exception {
		Map<Integer, Application> map = new HashMap<Integer, Application>();
		
		for(int i = 0; i < val.length; i++) {
			// Keyed by getId(); a later element with an equal key replaces the earlier one.
			map.put(val[i].getId(), val[i]);
		}
		
		return map;
	}

	/**
	 * Array order follows the map's iteration order; a value that is not a DefaultApplication
	 * makes toArray throw ArrayStoreException.
	 */
	@Override
	public DefaultApplication[] marshal(Map<Integer, Application> val) throws Exception {
		return val.values().toArray(new DefaultApplication[0]);
	}

}
