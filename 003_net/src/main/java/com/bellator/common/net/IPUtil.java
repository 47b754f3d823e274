package com.bellator.common.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import com.google.common.net.InetAddresses;

/**
 * Helpers for IP addresses. IPv4 addresses are handled as unsigned 32-bit values held in a long.
 */
public final class IPUtil {

	private IPUtil() {
	}

	/**
	 * Tells whether the text is an IPv4 or IPv6 address literal. No name lookup is made.
	 *
	 * @param ip the text
	 * @return true for an address literal
	 */
	public static boolean isValidIp(String ip) {
		return ip != null && InetAddresses.isInetAddress(ip.trim());
	}

	/**
	 * @param address an IPv4 address
	 * @return the address as an unsigned 32-bit value
	 * @throws IllegalArgumentException if the address is not an IPv4 address
	 */
	public static long toLong(InetAddress address) {
		if (!(address instanceof Inet4Address)) {
			throw new IllegalArgumentException("Not an IPv4 address: " + address);
		}
		byte[] bytes = address.getAddress();
		long value = 0;
		for (int i = 0; i < bytes.length; i++) {
			value = (value << 8) | (bytes[i] & 0xff);
		}
		return value;
	}

	/**
	 * @param value an unsigned 32-bit value
	 * @return the IPv4 address for the low 32 bits of the value
	 * @throws UnknownHostException if no address can be built
	 */
	public static InetAddress toInetAddress(long value) throws UnknownHostException {
		byte[] bytes = new byte[4];
		for (int i = 3; i >= 0; i--) {
			bytes[i] = (byte) (value & 0xff);
			value >>>= 8;
		}
		return InetAddress.getByAddress(bytes);
	}

	/**
	 * @param address an IPv4 address of the network
	 * @param netmask the network's mask
	 * @return the broadcast address of the network, the address with every host bit set
	 * @throws UnknownHostException if no address can be built
	 */
	public static InetAddress getBroadcastAddress(InetAddress address, InetAddress netmask)
			throws UnknownHostException {
		return toInetAddress(toLong(address) | (~toLong(netmask) & 0xffffffffL));
	}
}
