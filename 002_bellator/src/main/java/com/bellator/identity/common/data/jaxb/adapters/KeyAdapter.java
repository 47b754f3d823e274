package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultKey;
import com.bellator.identity.common.data.Key;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Binds Key to DefaultKey for JAXB. The same instance is returned both ways.
 */
public class KeyAdapter
	extends XmlAdapter<DefaultKey, Key> {

	@Override
	public Key unmarshal(DefaultKey val) throws Exception {
		return val;
	}

	@Override
	public DefaultKey marshal(Key val) throws Exception {
		// Other Key implementations throw ClassCastException; null passes through.
		return (DefaultKey) val;
	}

}
