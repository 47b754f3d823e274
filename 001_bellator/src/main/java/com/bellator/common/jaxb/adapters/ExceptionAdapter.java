package com.bellator.common.jaxb.adapters;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Maps an exception to its text in XML: the class name and message, as
 * {@link Throwable#toString()} gives them. Read back, the text becomes the message of a plain
 * Exception.
 */
public class ExceptionAdapter extends XmlAdapter<String, Exception> {

	@Override
	public Exception unmarshal(String value) throws Exception {
		return value != null ? new Exception(value) : null;
	}

	@Override
	public String marshal(Exception value) throws Exception {
		return value != null ? value.toString() : null;
	}
}
