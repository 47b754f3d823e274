package com.bellator.common.net;

import java.net.Inet4Address;
import java.net.InetAddress;

import com.bellator.common.util.ObjectTranslator;
import com.google.common.net.InetAddresses;

/**
 * Translates what another translator gives into an Inet4Address: an Inet4Address is kept, an
 * IPv4 address literal is parsed (no name lookup). Anything else becomes null.
 */
public class Inet4AddressObjectTranslator implements ObjectTranslator {

	private final ObjectTranslator translator;

	/**
	 * @param translator the translator whose result is translated
	 */
	public Inet4AddressObjectTranslator(ObjectTranslator translator) {
		this.translator = translator;
	}

	public Object translateObject(Object object) {
		Object value = translator.translateObject(object);
		if (value instanceof Inet4Address) {
			return value;
		}
		if (value instanceof String && InetAddresses.isInetAddress((String) value)) {
			InetAddress address = InetAddresses.forString((String) value);
			return address instanceof Inet4Address ? address : null;
		}
		return null;
	}
}
