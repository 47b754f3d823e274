/*
 * Builds a new inspection report message from an existing one and attaches a Node, so later steps
 * receive the node alongside the report.
 */
package com.bellator.identity.imanager.backend.server.registration;

import com.bellator.identity.common.data.Node;

/**
 * An inspection report message that also carries a reference to a node.
 */
public class NodeIncludingInspectionReportMessage extends InspectionReportMessage {

	private Node node;

	/**
	 * Copies every base and report field from msg by reference, so the collections, report and
	 * address are shared with msg rather than duplicated. msg must not be null.
	 */
	public NodeIncludingInspectionReportMessage(InspectionReportMessage msg,
			Node node) {
		this.setApplicationServices(msg.getApplicationServices());
		this.setDesktopApplicationInstances(msg
				.getDesktopApplicationInstances());
		this.setDesktopApplications(msg.getDesktopApplications());
		this.setNode(node);
		this.setNodeId(msg.getNodeId());
		this.setProcessedApplicationServices(msg
				.getProcessedApplicationServices());
		this.setProcessedDesktopApplications(msg
				.getProcessedDesktopApplications());
		this.setRemoteAddress(msg.getRemoteAddress());
		this.setReport(msg.getReport());
	}

	public Node getNode() {
		return node;
	}

	public void setNode(Node node) {
		this.node = node;
	}

}
