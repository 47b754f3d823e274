package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultHealthLevelConfiguration;
import com.bellator.identity.common.data.HealthLevelConfiguration;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Writes a map of HealthLevelConfiguration keyed by level as an array of entries, each holding its
 * key beside the value, and reads it back into a map.
 */
public class HealthLevelConfigurationMapArrayAdapter extends XmlAdapter<HealthLevelConfigurationMapArrayAdapter.Entry[], Map<Integer, HealthLevelConfiguration>> {

	@Override
	public Map<Integer, HealthLevelConfiguration> unmarshal(Entry[] val) throws Exception {
		Map<Integer, HealthLevelConfiguration> map = new HashMap<Integer, HealthLevelConfiguration>();

		for(int i = 0; i < val.length; i++) {
			// A later entry with an equal key replaces the earlier one.
			map.put(val[i].getKey(), val[i].getValue());
		}

		return map;
	}

	@Override
	public Entry[] marshal(Map<Integer, HealthLevelConfiguration> val) throws Exception {
		Entry[] entries = new Entry[val.size()];
		Iterator<Map.Entry<Integer, HealthLevelConfiguration>> iterator = val.entrySet().iterator();

		for(int i = 0; iterator.hasNext(); i++) {
			Map.Entry<Integer, HealthLevelConfiguration> mapEntry = iterator.next();
			entries[i] = new Entry();
			entries[i].setKey(mapEntry.getKey());
			// Values must be DefaultHealthLevelConfiguration or the cast throws ClassCastException.
			entries[i].setValue((DefaultHealthLevelConfiguration) mapEntry.getValue());
		}

		return entries;
	}

	/**
	 * One map entry as JAXB writes it.
	 */
	@XmlType(name = "HealthLevelConfigurationEntryType")
	public static class Entry {

		private Integer key;
		private DefaultHealthLevelConfiguration value;

		public Integer getKey() {
			return key;
		}

		public void setKey(Integer key) {
			this.key = key;
		}

		public DefaultHealthLevelConfiguration getValue() {
			return value;
		}

		public void setValue(DefaultHealthLevelConfiguration value) {
			this.value = value;
		}

	}

}
