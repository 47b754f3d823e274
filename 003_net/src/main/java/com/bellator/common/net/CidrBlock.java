package com.bellator.common.net;

import java.io.Serializable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * An IPv4 address block in CIDR notation, such as "10.1.0.0/16". A plain address stands for a
 * block of one address ("/32"). The text is kept in normal form: the network address (host bits
 * cleared) and the prefix length. In XML the block is its text.
 */
@XmlType(name = "CidrBlockType")
@XmlAccessorType(XmlAccessType.NONE)
public class CidrBlock implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlValue
	private String strValue;

	/** Network address (unsigned 32-bit value) and prefix length; parsed from strValue on first use. */
	private transient volatile long[] parsed;

	/**
	 * For JAXB, which sets the text afterwards.
	 */
	@SuppressWarnings("unused")
	private CidrBlock() {
	}

	/**
	 * @param cidr the block, "a.b.c.d/n" or "a.b.c.d"
	 * @throws IllegalArgumentException if the text is not an IPv4 CIDR block
	 */
	public CidrBlock(String cidr) throws IllegalArgumentException {
		this.parsed = parse(cidr);
		this.strValue = toText(this.parsed[0], (int) this.parsed[1]);
	}

	/**
	 * @return the block in CIDR notation
	 */
	public String getStrValue() {
		return strValue;
	}

	/**
	 * @param address an IPv4 address as an unsigned 32-bit value
	 * @return true if the address lies in this block
	 */
	public boolean contains(long address) {
		long[] block = getParsed();
		return (address & mask((int) block[1])) == block[0];
	}

	/**
	 * @param address an IP address literal (a host name is looked up)
	 * @return true if the address is an IPv4 address that lies in this block
	 * @throws UnknownHostException if the address cannot be resolved
	 */
	public boolean contains(String address) throws UnknownHostException {
		InetAddress inetAddress = InetAddress.getByName(address);
		return inetAddress instanceof Inet4Address && contains(IPUtil.toLong(inetAddress));
	}

	/**
	 * @return the first address of the block as an unsigned 32-bit value
	 */
	long getFirstAddress() {
		return getParsed()[0];
	}

	/**
	 * @return the last address of the block as an unsigned 32-bit value
	 */
	long getLastAddress() {
		long[] block = getParsed();
		return block[0] | (~mask((int) block[1]) & 0xffffffffL);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CidrBlock && String.valueOf(strValue).equals(String.valueOf(((CidrBlock) obj).strValue));
	}

	@Override
	public int hashCode() {
		return strValue != null ? strValue.hashCode() : 0;
	}

	@Override
	public String toString() {
		return strValue;
	}

	private long[] getParsed() {
		long[] block = parsed;
		if (block == null) {
			block = parse(strValue);
			parsed = block;
		}
		return block;
	}

	private static long[] parse(String cidr) {
		if (cidr == null) {
			throw new IllegalArgumentException("No CIDR block given");
		}
		String text = cidr.trim();
		int slash = text.indexOf('/');
		String addressText = slash >= 0 ? text.substring(0, slash) : text;
		int prefix = 32;
		if (slash >= 0) {
			String prefixText = text.substring(slash + 1);
			if (!prefixText.matches("\\d{1,2}")) {
				throw new IllegalArgumentException("Invalid CIDR prefix length: " + cidr);
			}
			prefix = Integer.parseInt(prefixText);
			if (prefix > 32) {
				throw new IllegalArgumentException("Invalid CIDR prefix length: " + cidr);
			}
		}
		String[] octets = addressText.split("\\.", -1);
		if (octets.length != 4) {
			throw new IllegalArgumentException("Invalid CIDR address: " + cidr);
		}
		long address = 0;
		for (int i = 0; i < octets.length; i++) {
			if (!octets[i].matches("\\d{1,3}")) {
				throw new IllegalArgumentException("Invalid CIDR address: " + cidr);
			}
			int octet = Integer.parseInt(octets[i]);
			if (octet > 255) {
				throw new IllegalArgumentException("Invalid CIDR address: " + cidr);
			}
			address = (address << 8) | octet;
		}
		return new long[] { address & mask(prefix), prefix };
	}

	private static long mask(int prefix) {
		return prefix == 0 ? 0 : (0xffffffffL << (32 - prefix)) & 0xffffffffL;
	}

	private static String toText(long address, int prefix) {
		return ((address >>> 24) & 0xff) + "." + ((address >>> 16) & 0xff) + "." + ((address >>> 8) & 0xff) + "."
				+ (address & 0xff) + "/" + prefix;
	}
}
