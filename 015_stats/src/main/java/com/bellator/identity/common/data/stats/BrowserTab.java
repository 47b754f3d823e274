package com.bellator.identity.common.data.stats;

import java.net.URI;

/**
 * One open browser tab: its id, the process that renders it, its title and address, and whether it
 * is the active tab. The address stays null when the agent sent one that does not parse.
 */
public class BrowserTab<T> extends AbstractUserStatistic<T> {

	private Integer id;
	private Integer processId;
	private String title;
	private URI uri;
	private boolean active;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getProcessId() {
		return processId;
	}

	public void setProcessId(Integer processId) {
		this.processId = processId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public URI getUri() {
		return uri;
	}

	public void setUri(URI uri) {
		this.uri = uri;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
