/*
 * Converts between a map of domain members keyed by integer id and the AbstractDomainMember array
 * JAXB reads and writes; reading rebuilds each key from the element's getId().
 */
package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.AbstractDomainMember;
import com.bellator.identity.common.data.DomainMember;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class DomainMemberMapAdapter extends XmlAdapter<AbstractDomainMember[], Map<Integer, DomainMember>> {

	@Override
	public Map<Integer, DomainMember> unmarshal(AbstractDomainMember[] val) throws Exception {
		Map<Integer, DomainMember> map = new HashMap<Integer, DomainMember>();

		for(int i = 0; i < val.length; i++) {
			// Keyed by getId(); duplicate keys keep the last element of the array.
			map.put(val[i].getId(), val[i]);
		}

		return map;
	}

	/**
	 * The array follows the map's iteration order, and toArray throws ArrayStoreException for any
	 * value that does not extend AbstractDomainMember.
	 */
	@Override
	public AbstractDomainMember[] marshal(Map<Integer, DomainMember> val) throws Exception {
		return val.values().toArray(new AbstractDomainMember[0]);
	}

}
