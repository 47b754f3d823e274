/*
 * Lets JAXB read and write SoftwareComponentDescriptor references by treating each one as a
 * DefaultSoftwareComponentDescriptor; both methods return their argument itself rather than a
 * converted copy.
 */
package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultSoftwareComponentDescriptor;
import com.bellator.identity.common.data.SoftwareComponentDescriptor;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class SoftwareComponentDescriptorAdapter
	extends XmlAdapter<DefaultSoftwareComponentDescriptor, SoftwareComponentDescriptor> {

	@Override
	public SoftwareComponentDescriptor unmarshal(DefaultSoftwareComponentDescriptor val) throws Exception {
		return val;
	}

	@Override
	public DefaultSoftwareComponentDescriptor marshal(SoftwareComponentDescriptor val) throws Exception {
		// Only DefaultSoftwareComponentDescriptor instances, or null, survive this cast; anything
		// else throws ClassCastException.
		return (DefaultSoftwareComponentDescriptor) val;
	}

}
