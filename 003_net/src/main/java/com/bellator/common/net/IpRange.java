package com.bellator.common.net;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A range of IP addresses from a start address to an end address, both included. It remembers
 * what it was made from: a single address, a pair of addresses or a CIDR block.
 */
public class IpRange implements Serializable {

	private static final long serialVersionUID = 1L;

	private final InetAddress startAddress;

	private final InetAddress endAddress;

	private final Object sourceObject;

	/**
	 * A range of one address.
	 *
	 * @param address the address
	 */
	public IpRange(InetAddress address) {
		this.startAddress = address;
		this.endAddress = address;
		this.sourceObject = address;
	}

	/**
	 * @param startAddress the first address of the range
	 * @param endAddress the last address of the range
	 */
	public IpRange(InetAddress startAddress, InetAddress endAddress) {
		this.startAddress = startAddress;
		this.endAddress = endAddress;
		this.sourceObject = new InetAddress[] { startAddress, endAddress };
	}

	/**
	 * The range from the network address to the last address of the block.
	 *
	 * @param cidrBlock the block
	 */
	public IpRange(CidrBlock cidrBlock) {
		try {
			this.startAddress = IPUtil.toInetAddress(cidrBlock.getFirstAddress());
			this.endAddress = IPUtil.toInetAddress(cidrBlock.getLastAddress());
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException("Invalid CIDR block: " + cidrBlock, e);
		}
		this.sourceObject = cidrBlock;
	}

	public InetAddress getStartAddress() {
		return startAddress;
	}

	public InetAddress getEndAddress() {
		return endAddress;
	}

	/**
	 * @return what the range was made from: an InetAddress, an InetAddress[] of start and end,
	 *         or a CidrBlock
	 */
	public Object getSourceObject() {
		return sourceObject;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof IpRange)) {
			return false;
		}
		IpRange other = (IpRange) obj;
		return (startAddress == null ? other.startAddress == null : startAddress.equals(other.startAddress))
				&& (endAddress == null ? other.endAddress == null : endAddress.equals(other.endAddress));
	}

	@Override
	public int hashCode() {
		return (startAddress != null ? startAddress.hashCode() : 0) * 31
				+ (endAddress != null ? endAddress.hashCode() : 0);
	}
}
