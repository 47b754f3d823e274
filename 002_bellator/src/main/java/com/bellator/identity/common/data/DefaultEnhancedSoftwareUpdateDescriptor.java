package com.bellator.identity.common.data;

import com.bellator.common.util.ObjectUtil;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class is used to implement the EnhancedSoftwareUpdateDescriptor
 * interface.
 */
@XmlRootElement
@XmlType(name = "EnhancedSoftwareUpdateDescriptorType")
public class DefaultEnhancedSoftwareUpdateDescriptor extends
		DefaultSoftwareUpdateDescriptor implements
		EnhancedSoftwareUpdateDescriptor {

	private String providedVersion;
	private String indicatorPackage;

	public DefaultEnhancedSoftwareUpdateDescriptor() {
		super();
	}
	
	/**
	 * Constructor which initializes all of the fields contained in the
	 * specified <code>EnhancedSoftwareUpdateDescriptor</code>.
	 * 
	 * @param descriptor
	 *            The <code>EnhancedSoftwareUpdateDescriptor</code> object from
	 *            which all fields are to be initialized.
	 */
	public DefaultEnhancedSoftwareUpdateDescriptor(
			EnhancedSoftwareUpdateDescriptor descriptor) {
		// The parent constructor copies the base descriptor fields first, and only the two fields
		// declared here are added afterwards. The descriptor must not be null, because it is
		// dereferenced here.
		super(descriptor);
		this.setProvidedVersion(descriptor.getProvidedVersion());
		this.setIndicatorPackage(descriptor.getIndicatorPackage());
	}

	@Override
	public String getProvidedVersion() {
		return providedVersion;
	}

	@Override
	public void setProvidedVersion(String providedVersion) {
		this.providedVersion = providedVersion;
	}

	@Override
	public String getIndicatorPackage() {
		return indicatorPackage;
	}

	@Override
	public void setIndicatorPackage(String indicatorPackage) {
		this.indicatorPackage = indicatorPackage;
	}

	@Override
	public Object clone() {
		// Clones through the copy constructor, so the copy is always a
		// DefaultEnhancedSoftwareUpdateDescriptor, even when called on a subclass.
		return new DefaultEnhancedSoftwareUpdateDescriptor(this);
	}

	/**
	 * This <code>equals</code> method uses the functionality of the parent
	 * <code>equals</code> method and adds the evaluation of all of the other
	 * <code>EnhancedSoftwareUpdateDescriptor</code> fields to determine logical
	 * equality.
	 * 
	 * @param obj
	 *            The object against which a comparison is made.
	 * @return <code>true</code> if the objects are logically equivalent, and
	 *         <code>false</code> if not.
	 */
	@Override
	public boolean equals(Object obj) {

		if (this == obj) {
			return true;
		}

		// Any EnhancedSoftwareUpdateDescriptor implementation may compare equal, but a plain
		// software update descriptor never does.
		if (!(obj instanceof EnhancedSoftwareUpdateDescriptor)) {
			return false;
		}

		EnhancedSoftwareUpdateDescriptor desc = (EnhancedSoftwareUpdateDescriptor) obj;
		return super.equals(desc)
				&& ObjectUtil.equals(this.getIndicatorPackage(),
						desc.getIndicatorPackage())
				&& ObjectUtil.equals(this.getProvidedVersion(),
						desc.getProvidedVersion());
	}

	/**
	 * This <code>hashCode</code> method uses the functionality of the parent
	 * <code>hashCode</code> method and adds the <code>hashCode</code> value of
	 * all of the other <code>EnhancedSoftwareUpdateDescriptor</code> fields to
	 * determine the hash code value.
	 * 
	 * @return The hash code value.
	 */
	@Override
	public int hashCode() {
		return super.hashCode()
				^ (this.getIndicatorPackage() != null ? this
						.getIndicatorPackage().hashCode() : 0)
				^ (this.getProvidedVersion() != null ? this
						.getProvidedVersion().hashCode() : 0);
	}
	
	@Override
	public int compareTo(Object obj) {

		// Anything that is not an enhanced descriptor, including null, ranks below this one.
		if (!(obj instanceof EnhancedSoftwareUpdateDescriptor)) {
			return 1;
		}
		
		// Ordering follows the toString text, which begins with the update name. Fields not in
		// that text, such as the provided version and indicator package, never affect the order.
		return this.toString().compareTo(obj.toString());
	}
	
	@Override
	public String toString() {
		// This text also serves as the sort key for compareTo, so changing its wording or field
		// order changes how descriptors sort.
		return "Update Name: " + this.getUpdateName() + ", Creation Date: " +	this.getDateCreated() + ", Required Version: " + 
				this.getRequiredVersion() + ", Is Manager Only: " + this.isManagerOnly() +
				", Backend Restart Required: " + this.isRestartRequired() + ", Reboot Required: " + 
				this.isRebootRequired() + ", Status: " + this.getStatus();
	}
}
