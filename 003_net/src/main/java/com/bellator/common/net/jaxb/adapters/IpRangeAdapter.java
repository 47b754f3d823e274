package com.bellator.common.net.jaxb.adapters;

import java.net.InetAddress;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import com.bellator.common.net.CidrBlock;
import com.bellator.common.net.IpRange;

/**
 * Maps an IpRange to text in the form it was made from: "a.b.c.d" for one address,
 * "start-end" for a pair, "a.b.c.d/n" for a CIDR block.
 */
public class IpRangeAdapter extends XmlAdapter<String, IpRange> {

	@Override
	public IpRange unmarshal(String value) throws Exception {
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		String text = value.trim();
		if (text.indexOf('/') >= 0) {
			return new IpRange(new CidrBlock(text));
		}
		int dash = text.indexOf('-');
		if (dash >= 0) {
			return new IpRange(InetAddress.getByName(text.substring(0, dash).trim()),
					InetAddress.getByName(text.substring(dash + 1).trim()));
		}
		return new IpRange(InetAddress.getByName(text));
	}

	@Override
	public String marshal(IpRange value) throws Exception {
		if (value == null) {
			return null;
		}
		Object source = value.getSourceObject();
		if (source instanceof CidrBlock) {
			return source.toString();
		}
		if (source instanceof InetAddress) {
			return ((InetAddress) source).getHostAddress();
		}
		return value.getStartAddress().getHostAddress() + "-" + value.getEndAddress().getHostAddress();
	}
}
