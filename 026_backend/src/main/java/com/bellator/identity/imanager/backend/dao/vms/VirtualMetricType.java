/*
 * Lists the metric kinds a query can request, each tagged with two flags read through the
 * accessors below. Only four constants set vmAttribute: CPU_ALLOCATED_USAGE_MHZ,
 * MEMORY_SWAP_SIZE_KB, MEMORY_ALLOCATED_MB and STORAGE_ALLOCATED_KB. Only the last three of these
 * also set recordIfVmOff, so every constant with recordIfVmOff set also has vmAttribute set.
 */
package com.bellator.identity.imanager.backend.dao.vms;

public enum VirtualMetricType {
	CPU_AVERAGE_USAGE_MHZ (false, false),
	CPU_AVERAGE_USAGE_PERCENT (false, false),
	CPU_ALLOCATED_USAGE_MHZ (true, false),
	CPU_UTILIZATION_MAX_LIMITED_5 (false, false),
	MEMORY_AVERAGE_USAGE_KB (false, false),
	MEMORY_AVERAGE_HOST_SWAP_USAGE_KB (false, false),
	MEMORY_AVERAGE_SWAP_USAGE_KB (false, false),
	MEMORY_SWAP_SIZE_KB (true, true),
	MEMORY_AVERAGE_SWAP_IN_KBS (false, false),
	MEMORY_AVERAGE_SWAP_OUT_KBS (false, false),
	MEMORY_AVERAGE_BALLOON_SIZE_KB (false, false),
	MEMORY_AVERAGE_USAGE_PERCENT (false, false),
	MEMORY_ALLOCATED_MB (true, true),
	STORAGE_ALLOCATED_KB (true, true),
	DISK_AVERAGE_IO_KBS (false, false),
	DISK_READ_COUNT (false, false),
	DISK_WRITE_COUNT (false, false),
	DISK_AVERAGE_LATENCY_MS (false, false),
	DISK_MAX_LATENCY_MS (false, false),
	NETWORK_AVERAGE_IO_KBS (false, false),
	NETWORK_PACKETS_TOTAL_RX (false, false),
	NETWORK_PACKETS_TOTAL_TX (false, false),
	NETWORK_PACKETS_DROPPED_RX (false, false),
	NETWORK_PACKETS_DROPPED_TX (false, false),
	CPU_TOTAL_WAIT_TIME_MS(false, false),
	CPU_TOTAL_READY_TIME_MS(false, false),
	DATASTORE_READ_RATE_KB(false, false),
	DATASTORE_WRITE_RATE_KB(false, false);

	/**
	 * Both flags are assigned only in the constructor and have no setters, though they are not
	 * declared final.
	 */
	private boolean vmAttribute;
	private boolean recordIfVmOff;

	private VirtualMetricType(boolean vmAttribute, boolean recordIfVmOff) {
		this.vmAttribute = vmAttribute;
		this.recordIfVmOff = recordIfVmOff;
	}

	public boolean isVmAttribute() {
		return vmAttribute;
	}

	public boolean doRecordIfVmOff() {
		return recordIfVmOff;
	}
}
