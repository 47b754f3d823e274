package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultOsHealthCheckConfiguration;
import com.bellator.identity.common.data.OsHealthCheckConfiguration;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Writes a map of OsHealthCheckConfiguration keyed by os as an array of entries, each holding its
 * key beside the value, and reads it back into a map.
 */
public class OsHealthCheckConfigurationMapArrayAdapter extends XmlAdapter<OsHealthCheckConfigurationMapArrayAdapter.Entry[], Map<Integer, OsHealthCheckConfiguration>> {

	@Override
	public Map<Integer, OsHealthCheckConfiguration> unmarshal(Entry[] val) throws Exception {
		Map<Integer, OsHealthCheckConfiguration> map = new HashMap<Integer, OsHealthCheckConfiguration>();

		for(int i = 0; i < val.length; i++) {
			// A later entry with an equal key replaces the earlier one.
			map.put(val[i].getKey(), val[i].getValue());
		}

		return map;
	}

	@Override
	public Entry[] marshal(Map<Integer, OsHealthCheckConfiguration> val) throws Exception {
		Entry[] entries = new Entry[val.size()];
		Iterator<Map.Entry<Integer, OsHealthCheckConfiguration>> iterator = val.entrySet().iterator();

		for(int i = 0; iterator.hasNext(); i++) {
			Map.Entry<Integer, OsHealthCheckConfiguration> mapEntry = iterator.next();
			entries[i] = new Entry();
			entries[i].setKey(mapEntry.getKey());
			// Values must be DefaultOsHealthCheckConfiguration or the cast throws ClassCastException.
			entries[i].setValue((DefaultOsHealthCheckConfiguration) mapEntry.getValue());
		}

		return entries;
	}

	/**
	 * One map entry as JAXB writes it.
	 */
	@XmlType(name = "OsHealthCheckConfigurationEntryType")
	public static class Entry {

		private Integer key;
		private DefaultOsHealthCheckConfiguration value;

		public Integer getKey() {
			return key;
		}

		public void setKey(Integer key) {
			this.key = key;
		}

		public DefaultOsHealthCheckConfiguration getValue() {
			return value;
		}

		public void setValue(DefaultOsHealthCheckConfiguration value) {
			this.value = value;
		}

	}

}
