package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.EnhancedSoftwareUpdateDescriptorAdapter;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * This descriptor identifies software that is newer than the software being sought by
 * exactly one increment. It is used when attempting to locate a software file that is
 * available for a specific release of the tse-identity software.
 */
@XmlJavaTypeAdapter(EnhancedSoftwareUpdateDescriptorAdapter.class)
public interface EnhancedSoftwareUpdateDescriptor extends SoftwareUpdateDescriptor {
	/**
	 * @see SoftwareUpdateDescriptor#getProvidedVersion()
	 */
	public String getProvidedVersion();
	/**
	 * @see SoftwareUpdateDescriptor#getIndicatorPackage()
	 */
	public String getIndicatorPackage();
}
