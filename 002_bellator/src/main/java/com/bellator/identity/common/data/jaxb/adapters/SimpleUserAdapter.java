/*
 * Bridges the SimpleUser interface and its DefaultSimpleUser class for JAXB by passing the same
 * instance through each way.
 */
package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultSimpleUser;
import com.bellator.identity.common.data.SimpleUser;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class SimpleUserAdapter
	extends XmlAdapter<DefaultSimpleUser, SimpleUser> {

	@Override
	public SimpleUser unmarshal(DefaultSimpleUser val) throws Exception {
		return val;
	}

	@Override
	public DefaultSimpleUser marshal(SimpleUser val) throws Exception {
		// Casting fails with ClassCastException for other SimpleUser implementations; null is
		// fine.
		return (DefaultSimpleUser) val;
	}

}
