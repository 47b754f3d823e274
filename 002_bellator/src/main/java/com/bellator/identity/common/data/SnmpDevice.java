package com.bellator.identity.common.data;

/**
 * A device that can be managed over SNMP.
 */
public interface SnmpDevice {

	boolean isSnmpEnabled();

	String getSnmpCommunityString();

	String getSnmpContactInformation();

	String getSnmpLocation();

	int getSnmpPort();

	int getSnmpProtocol();
}
