package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultHealthResultLevelDescriptor;
import com.bellator.identity.common.data.HealthResultLevelDescriptor;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Binds HealthResultLevelDescriptor to DefaultHealthResultLevelDescriptor for JAXB. The same instance is returned both ways.
 */
public class HealthResultLevelDescriptorAdapter
	extends XmlAdapter<DefaultHealthResultLevelDescriptor, HealthResultLevelDescriptor> {

	@Override
	public HealthResultLevelDescriptor unmarshal(DefaultHealthResultLevelDescriptor val) throws Exception {
		return val;
	}

	@Override
	public DefaultHealthResultLevelDescriptor marshal(HealthResultLevelDescriptor val) throws Exception {
		// Other HealthResultLevelDescriptor implementations throw ClassCastException; null passes through.
		return (DefaultHealthResultLevelDescriptor) val;
	}

}
