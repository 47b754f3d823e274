package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.EnforcedProtocolAdapter;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * DataObject to represent a Protocol that is subject to enforcement.
 */
@XmlJavaTypeAdapter(value=EnforcedProtocolAdapter.class)
public interface EnforcedProtocol extends Protocol, Loggable {
	/**
	 * Returns the allowed.
	 * @return boolean
	 */
	public boolean isAllowed();
	/**
	 * Sets the allowed.
	 * @param allowed The allowed to set
	 */
	public void setAllowed(boolean allowed);

	/**
	 * Sets whether traffic of this protocol is logged.
	 * @param loggingOn <code>true</code> to log it
	 */
	public void setLoggingOn(boolean loggingOn);
}
