package com.bellator.identity.common.data;

import java.io.Serializable;

/**
 * A machine's operating system: name, version, build, patch level and description, stored once
 * per distinct system.
 */
public class OsInformation extends AbstractObject implements Serializable, Cloneable, Identifiable<Integer> {

	private static final long serialVersionUID = 1L;

	private Integer id;
	private String name;
	private String version;
	private String buildVersion;
	private String patchLevel;
	private String description;
	private String details;

	/**
	 * Returns a copy of this operating system with the same id and values.
	 */
	@Override
	public OsInformation clone() {
		OsInformation copy = new OsInformation();
		copy.setId(getId());
		copy.setName(getName());
		copy.setVersion(getVersion());
		copy.setBuildVersion(getBuildVersion());
		copy.setPatchLevel(getPatchLevel());
		copy.setDescription(getDescription());
		copy.setDetails(getDetails());
		return copy;
	}

	/**
	 * Tells whether this is a server operating system: one that is not Windows, or whose
	 * description names a Windows server (as "Windows Server 2019" does), the same rule the
	 * registration applies to the reported OS.
	 */
	public boolean isServer() {
		String os = getDescription() != null ? getDescription().toLowerCase() : null;
		return os != null && (os.indexOf("windows") < 0 || os.indexOf("server") > 0);
	}

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getBuildVersion() {
		return buildVersion;
	}

	public void setBuildVersion(String buildVersion) {
		this.buildVersion = buildVersion;
	}

	public String getPatchLevel() {
		return patchLevel;
	}

	public void setPatchLevel(String patchLevel) {
		this.patchLevel = patchLevel;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}
}
