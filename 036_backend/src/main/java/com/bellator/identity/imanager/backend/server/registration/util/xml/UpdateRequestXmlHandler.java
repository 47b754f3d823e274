package com.bellator.identity.imanager.backend.server.registration.util.xml;

import com.bellator.identity.imanager.backend.server.registration.util.UpdateRequestHandler;

import org.xml.sax.ContentHandler;

/**
 * Interface combining {@link UpdateRequestHandler} and {@link ContentHandler} interfaces.
 */
public interface UpdateRequestXmlHandler extends ContentHandler, UpdateRequestHandler {

	/**
	 * @param dynamicHardware whether the agent reports its hardware as dynamic (options element)
	 */
	void setDynamicHardware(boolean dynamicHardware);

	/**
	 * @param ignoreAutoUpdate whether the agent ignores automatic updates (options element)
	 */
	void setIgnoreAutoUpdate(boolean ignoreAutoUpdate);

}
