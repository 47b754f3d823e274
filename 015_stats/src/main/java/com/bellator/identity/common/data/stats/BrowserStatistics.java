/*
 * Snapshot of one browser instance: its type, its session, and collections of extensions, tabs and
 * processes. All of these share the type parameter T. The collections are stored by reference and
 * may be null until set.
 */
package com.bellator.identity.common.data.stats;

import java.util.Collection;

public class BrowserStatistics <T> extends AbstractStatistics
{
	private BrowserType type;
	private Collection<BrowserExtension<T>> extensions;
	private Collection<BrowserTab<T>> tabs;
	private Collection<BrowserProcess<T>> processes;
	/**
	 * Stays -1 until setSessionId is called. Being a primitive int, it can never be null, unlike
	 * the other fields here.
	 */
	private int sessionId = -1;
	
	public int getSessionId() {
		return sessionId;
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	public BrowserType getType() { return type; }
	public void setType(BrowserType type) { this.type = type; }

	public Collection<BrowserExtension<T>> getExtensions() { return extensions;}
	public void setExtensions(Collection<BrowserExtension<T>> extensions) { this.extensions = extensions; }

	public Collection<BrowserTab<T>> getTabs() { return tabs; }
	public void setTabs(Collection<BrowserTab<T>> tabs) { this.tabs = tabs; }

	public Collection<BrowserProcess<T>> getProcesses() { return processes;	}
	public void setProcesses(Collection<BrowserProcess<T>> processes) {	this.processes = processes; }
}
