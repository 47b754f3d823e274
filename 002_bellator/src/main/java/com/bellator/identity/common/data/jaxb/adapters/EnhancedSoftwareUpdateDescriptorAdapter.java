/*
 * Binds the EnhancedSoftwareUpdateDescriptor interface to DefaultEnhancedSoftwareUpdateDescriptor
 * for JAXB, with each method returning its argument unchanged.
 */
package com.bellator.identity.common.data.jaxb.adapters;

import com.bellator.identity.common.data.DefaultEnhancedSoftwareUpdateDescriptor;
import com.bellator.identity.common.data.EnhancedSoftwareUpdateDescriptor;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class EnhancedSoftwareUpdateDescriptorAdapter extends XmlAdapter<DefaultEnhancedSoftwareUpdateDescriptor, EnhancedSoftwareUpdateDescriptor> {

	@Override
	public EnhancedSoftwareUpdateDescriptor unmarshal(DefaultEnhancedSoftwareUpdateDescriptor val) throws Exception {
		return val;
	}

	/**
	 * Descriptors of any other class fail this cast with ClassCastException.
	 */
	@Override
	public DefaultEnhancedSoftwareUpdateDescriptor marshal(EnhancedSoftwareUpdateDescriptor val) throws Exception {
		return (DefaultEnhancedSoftwareUpdateDescriptor) val;
	}

}
