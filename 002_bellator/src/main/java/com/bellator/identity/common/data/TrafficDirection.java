package com.bellator.identity.common.data;

/**
 * The direction of traffic relative to the machines of a group.
 */
public enum TrafficDirection {
	INCOMING,
	OUTGOING;
}
