package com.bellator.identity.imanager.backend.server.registration.util.xml;

import com.bellator.identity.imanager.backend.server.registration.util.UpdateRequestHandler;

import org.xml.sax.ContentHandler;

/**
 * Interface combining {@link UpdateRequestHandler} and {@link ContentHandler} interfaces.
 */
public interface UpdateRequestXmlHandler extends ContentHandler, UpdateRequestHandler {

}
