/*
 * Maps the SimpleServiceLevel interface to its DefaultSimpleServiceLevel class for JAXB, returning
 * the very same instance each way instead of building a new one.
 */
package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultSimpleServiceLevel;
import com.bellator.identity.common.data.SimpleServiceLevel;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class SimpleServiceLevelAdapter
	extends XmlAdapter<DefaultSimpleServiceLevel, SimpleServiceLevel> {

	@Override
	public SimpleServiceLevel unmarshal(DefaultSimpleServiceLevel val) throws Exception {
		return val;
	}

	@Override
	public DefaultSimpleServiceLevel marshal(SimpleServiceLevel val) throws Exception {
		// The cast only succeeds for DefaultSimpleServiceLevel instances or null; any other
		// implementation throws ClassCastException.
		return (DefaultSimpleServiceLevel) val;
	}

}
