/*
 * Configuration record holding a window title, an icon name and raw bytes with their content type,
 * a frequency in hours, an id, and a list of toast configurations. The copy constructor and clone
 * both funnel through setValues, so the two always copy the same fields. equals and hashCode
 * combine the superclass result with the title, icon name, frequency and toasts. The id, icon
 * bytes and content type are not among the fields compared directly.
 */
package com.bellator.identity.common.data.stats;

import com.bellator.identity.common.data.AbstractObject;
import com.bellator.identity.common.data.Identifiable;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlTransient;

public class DexConfiguration extends AbstractObject implements Cloneable, Serializable, Identifiable<Integer> 
{
	private String windowTitle;
	private String iconName;
	private Integer frequencyHours;
	private List<DexToastConfiguration> toasts;
	private Integer id;
	private byte[] icon;
	private String iconContentType;
	
	public DexConfiguration() {}

	/**
	 * config must be non-null; otherwise the first getter call in setValues throws
	 * NullPointerException.
	 */
	public DexConfiguration(final DexConfiguration config) {
		setValues(config);
	}

	/**
	 * Builds the copy through the no-argument constructor and setValues instead of super.clone, so
	 * no CloneNotSupportedException can arise.
	 */
	@Override
	public DexConfiguration clone() {
		DexConfiguration config = new DexConfiguration();
		config.setValues(this);
		return config;
	}

	/**
	 * XmlTransient keeps the raw icon bytes out of JAXB XML output.
	 */
	@XmlTransient
	public byte[] getIcon() { return icon; }
	public void setIcon(byte[] icon) { this.icon = icon; }

	public Integer getFrequencyHours() { return frequencyHours; }
	public void setFrequencyHours(Integer frequencyHours) {	this.frequencyHours = frequencyHours; }

	public Integer getId() { return id; }
	public void setId(Integer id) { this.id = id; }

	/**
	 * Each toast is rebuilt through DexToastConfiguration's copy constructor, giving the copy its
	 * own list. The icon byte array, however, is shared by reference.
	 */
	private void setValues(final DexConfiguration config) {
		setId(config.getId());
		
		setWindowTitle(config.getWindowTitle());
		setIconName(config.getIconName());
		// When the source has no toasts, this object's current toasts are left untouched rather
		// than cleared.
		if (config.getToasts() != null) {
			final List<DexToastConfiguration> toastCpy = 
					config.getToasts().stream().map( conf -> new DexToastConfiguration(conf) ).collect( Collectors.toList() );
			setToasts(toastCpy);
		}
		setFrequencyHours(config.getFrequencyHours());
		setIcon( config.getIcon() );
		setIconContentType(config.getIconContentType());
	}

	public String getIconContentType() { return iconContentType; }
	public void setIconContentType(String iconContentType) { this.iconContentType = iconContentType; }

	public List<DexToastConfiguration> getToasts() { return toasts; }
	public void setToasts(List<DexToastConfiguration> toasts) { this.toasts = toasts; }

	public String getWindowTitle() { return windowTitle; }
	public void setWindowTitle(String windowTitle) { this.windowTitle = windowTitle; }

	public String getIconName() { return iconName; }
	public void setIconName(String iconName) { this.iconName = iconName; }

	/**
	 * Icon bytes and content type are left out of the text.
	 */
	@Override
	public String toString() {
		return "DexConfiguration [windowTitle=" + windowTitle
				+ ", iconName=" + iconName + ", frequencyHours=" + frequencyHours + ", toasts="
				+ toasts + ", id=" + id + "]";
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		// The superclass equality also has to hold, so both the inherited state and the fields
		// below must match.
		if (!super.equals(o)) {
			return false;
		}
		DexConfiguration that = (DexConfiguration)o;
		return Objects.equals(windowTitle, that.windowTitle)
				&& Objects.equals(iconName, that.iconName)
				&& Objects.equals(frequencyHours, that.frequencyHours)
				&& Objects.equals(toasts, that.toasts);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), windowTitle, iconName, frequencyHours, toasts);
	}
}
