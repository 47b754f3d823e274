/*
 * Serializable data holder that the node message types extend. It carries a node id plus
 * collections of desktop application instances, desktop applications and application services.
 * Separate collections hold the applications and services already processed. There are only plain
 * getters and setters with no checks, so any collection may be null, and nodeId is 0 until it is
 * set.
 */
package com.bellator.identity.imanager.backend.server.registration;

import com.bellator.identity.common.data.ApplicationService;
import com.bellator.identity.common.data.DesktopApplication;
import com.bellator.identity.common.data.DesktopApplicationInstance;

import java.io.Serializable;
import java.util.Collection;

/**
 * Base message for a node.
 * <br/>
 * It contains desktop application instances, desktop applications and application services,
 * as well as the desktop applications and application services that were processed.
 */

public abstract class AbstractMessage implements Serializable {
	/**
	 * Fixed id for Java serialization: a serialized message is read back only by a class carrying
	 * the same value.
	 */
	private static final long serialVersionUID = -579758533116307120L;

	private int nodeId;
	/**
	 * Each setter stores the given collection reference and each getter returns it without
	 * copying, so changes made through a getter are seen by every holder of the message.
	 */
	private Collection<DesktopApplicationInstance> desktopApplicationInstances;
	private Collection<DesktopApplication> desktopApplications;
	private Collection<ApplicationService> applicationServices;
	/**
	 * The processed collections are kept apart from desktopApplications and applicationServices,
	 * and nothing here keeps the two sets consistent, so filling them correctly is left to the
	 * code that builds the message.
	 */
	private Collection<DesktopApplication> processedDesktopApplications;
	private Collection<ApplicationService> processedApplicationServices;

	public Collection<DesktopApplication> getProcessedDesktopApplications() {
		return processedDesktopApplications;
	}

	public void setProcessedDesktopApplications(Collection<DesktopApplication> processedDesktopApplications) {
		this.processedDesktopApplications = processedDesktopApplications;
	}

	public Collection<ApplicationService> getProcessedApplicationServices() {
		return processedApplicationServices;
	}

	public void setProcessedApplicationServices(
			Collection<ApplicationService> processedApplicationServices) {
		this.processedApplicationServices = processedApplicationServices;
	}

	public Collection<DesktopApplicationInstance> getDesktopApplicationInstances() {
		return desktopApplicationInstances;
	}

	public void setDesktopApplicationInstances(
			Collection<DesktopApplicationInstance> desktopApplicationInstances) {
		this.desktopApplicationInstances = desktopApplicationInstances;
	}

	public int getNodeId() {
		return nodeId;
	}

	public void setNodeId(int nodeId) {
		this.nodeId = nodeId;
	}

	public Collection<DesktopApplication> getDesktopApplications() {
		return desktopApplications;
	}

	public void setDesktopApplications(Collection<DesktopApplication> desktopApplications) {
		this.desktopApplications = desktopApplications;
	}

	public Collection<ApplicationService> getApplicationServices() {
		return applicationServices;
	}

	public void setApplicationServices(Collection<ApplicationService> applicationServices) {
		this.applicationServices = applicationServices;
	}
}
