/*
 * Lists the four kinds of disk a disk statistic can be tagged with.
 */
package com.bellator.identity.common.data.stats;

public enum DiskType {
	LOCAL,
	NETWORK,
	CDROM,
	USB;
}
