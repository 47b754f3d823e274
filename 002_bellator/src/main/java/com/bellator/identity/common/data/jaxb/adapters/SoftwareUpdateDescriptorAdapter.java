/*
 * Maps the SoftwareUpdateDescriptor interface to DefaultSoftwareUpdateDescriptor for JAXB, with
 * unmarshal widening and marshal narrowing the same object.
 */
package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultSoftwareUpdateDescriptor;
import com.bellator.identity.common.data.SoftwareUpdateDescriptor;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class SoftwareUpdateDescriptorAdapter
	extends XmlAdapter<DefaultSoftwareUpdateDescriptor, SoftwareUpdateDescriptor> {

	@Override
	public SoftwareUpdateDescriptor unmarshal(DefaultSoftwareUpdateDescriptor val) throws Exception {
		return val;
	}

	@Override
	public DefaultSoftwareUpdateDescriptor marshal(SoftwareUpdateDescriptor val) throws Exception {
		// Any SoftwareUpdateDescriptor that is not a DefaultSoftwareUpdateDescriptor throws
		// ClassCastException; null passes.
		return (DefaultSoftwareUpdateDescriptor) val;
	}

}
