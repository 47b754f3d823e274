package com.bellator.identity.common.data;

/**
 * Provides a list of information the VM management systems can reference about their attached hosts.
 *
 */
public enum VmHostHardware {

	/**
	 * The vendor of the host.
	 */
	VENDOR,
	
	/**
	 * The model of the host.
	 */
	MODEL,
	
	/**
	 * The amount of memory (in GB) available.
	 */
	MEMORY_GB,
	
	/**
	 * The number of CPU sockets.
	 */
	CPU_SOCKET_COUNT,
	
	/**
	 * The number of cores for the CPU.
	 */
	CPU_CORE_COUNT,
	
	/**
	 * The speed in MHz for the CPU.
	 */
	CPU_SPEED_MHZ,
	
	/**
	 * The lone semicolon ends the constant list, so every entry can keep its trailing comma and
	 * new entries can go directly above it.
	 */
	;
}
