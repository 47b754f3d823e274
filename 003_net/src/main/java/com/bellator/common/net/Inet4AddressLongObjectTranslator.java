package com.bellator.common.net;

import java.net.Inet4Address;

import com.bellator.common.util.ObjectTranslator;

/**
 * Translates the Inet4Address that another translator gives into a Long, the address as an
 * unsigned 32-bit value, so addresses sort in numeric order. Anything else becomes null.
 */
public class Inet4AddressLongObjectTranslator implements ObjectTranslator {

	private final ObjectTranslator translator;

	/**
	 * @param translator the translator whose result is translated
	 */
	public Inet4AddressLongObjectTranslator(ObjectTranslator translator) {
		this.translator = translator;
	}

	public Object translateObject(Object object) {
		Object value = translator.translateObject(object);
		return value instanceof Inet4Address ? Long.valueOf(IPUtil.toLong((Inet4Address) value)) : null;
	}
}
