package com.bellator.common.io;

/**
 * An object that can write itself as XML text.
 */
public interface XmlSerializable {

	/**
	 * @return the object as XML text
	 */
	String toXml();
}
