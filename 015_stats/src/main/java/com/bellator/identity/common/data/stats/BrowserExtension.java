/*
 * Holds one browser extension reported for a user, filled through its setters; T is handed up to
 * AbstractUserStatistic as the type of the user object.
 */
package com.bellator.identity.common.data.stats;

import java.util.List;

/**
 * One extension installed in a browser, as the agent reports it.
 */
public class BrowserExtension<T> extends AbstractUserStatistic<T> {

	private Integer id;
	private String name;
	private String type;
	private String version;
	/**
	 * Primitive, so an extension whose state was never set reads as disabled, while the boxed id
	 * stays null.
	 */
	private boolean enabled;
	/**
	 * Stored and returned as given, with no copy.
	 */
	private List<String> permissions;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	public void setPermissions(List<String> permissions) {
		this.permissions = permissions;
	}
}
